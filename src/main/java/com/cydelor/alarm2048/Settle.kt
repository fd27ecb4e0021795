package com.cydelor.alarm2048

import java.time.ZoneId

import org.json.JSONObject

/**
 * Shared ring-end helpers: history entries for ended occurrences and rescheduling of recurring reminders.
 */
object Settle {
    /** Occurrence end reason → attempt-history outcome (labels the attempt card). */
    fun outcome(reason: String): String = when (reason) {
        "WIN" -> "win"
        "LOSS" -> "loss"
        "EMERGENCY" -> "emergency"
        "CHECKIN" -> "checkin"
        "SETTINGS_OFF" -> "off"
        "MISSED_WHILE_OFF" -> "missed"
        else -> "interrupted"
    }

    /** Build a state-driven ring-end history entry. null unless the occurrence ended fresh this transition. */
    fun ended(rem: String, old: State, new: State, now: Long): JSONObject? {
        // No next occurrence means there is nothing to record.
        val o = new.occ ?: return null
        // Log only on a fresh end: the same occurrence leaving ACTIVE in this transition, or a new
        // occurrence that arrives already MISSED. A repeat transition on an ended occurrence
        // returns null, so the entry is not written twice.
        if ((old.occ?.id == o.id && old.occ?.state == OccState.ACTIVE && o.state != OccState.ACTIVE)
            || (o.state == OccState.MISSED && old.occ?.id != o.id)) {
            // Stage is 1-based, so stageAt 0 records stage 1. Non-escalating configs always record
            // 1.
            val stage = if (Core.escalates(o.cfg)) 1 + Core.stageAt(o, now) else 1
            return JSONObject().put("occId", o.id).put("reminderId", rem)
                .put("dueAt", o.due).put("endedAt", now)
                .put("outcome", outcome(o.reason)).put("stage", stage)
        }
        return null
    }

    /** Recurring reminder's next occurrence from `after` (or the active occurrence's due, if later). */
    fun reschedule(e: Entry, after: Long, device: ZoneId): Entry {
        // Entries without a live definition or a schedule come back unchanged.
        val live = e.live ?: return e
        val sc = e.st.sched ?: return e
        val act = e.st.occ?.takeIf { it.state == OccState.ACTIVE }
        // Never count from before a ringing occurrence's due time. For example, with after=100 and
        // an active due of 160, the search starts from 160.
        val from = act?.let { maxOf(after, it.due) } ?: after
        val n = Recurrence.next(live.getJSONObject("recur"), live.getString("time"),
            Recurrence.zoneOf(live.optJSONObject("tz"), device), from)
        val nl = Rem.copy(live)
        val nd = Rem.copy(e.def)
        // When there is no next occurrence, both recur objects stay as they were and nextDue
        // becomes 0, meaning none.
        if (n != null) {
            nl.put("recur", JSONObject(n.recur.toString()))
            nd.put("recur", JSONObject(n.recur.toString()))
        }
        return e.copy(def = nd, live = nl,
            st = e.st.copy(sched = sc.copy(nextDue = n?.epoch ?: 0L, recur = live.getJSONObject("recur").optString("kind"))))
    }
}
