package com.cydelor.alarm2048

import org.json.JSONObject

/**
 * The leader snapshot, built from the entry the current leader occurrence spawned (its stage + rev).
 */
internal object Snap {
    /**
     * No leader shares "happy" with stage 1.
     */
    fun emotion(stage: Int?): String = when (stage) {
        null, 1 -> "happy"
        2 -> "upset"
        else -> "furious"            // 3 and beyond
    }

    /**
     * With no leader (null), intensity is 0.3, below stage 1.
     */
    fun intensity(stage: Int?): Double = when (stage) {
        1 -> 0.5
        2, 3 -> 0.7
        null -> 0.3
        else -> 1.0                  // beyond THREE is still maximum intensity
    }

    /**
     * pendingSync is always false here, and saveState is "idle" unless the caller passes another
     * value.
     */
    fun build(store: Store, now: Long, caps: JSONObject, saveState: String = "idle"): JSONObject {
        val lead = Core.leader(store.occs(), now)
        val e = store.byOcc(lead?.id)
        // Null only when there is no leader. Otherwise stage is 1-based, and non-escalating
        // configs are fixed at 1.
        val stage = lead?.let { if (Core.escalates(it.cfg)) Core.stageAt(it, now) + 1 else 1 }
        // Earliest due time among enabled schedules. A nextDue of 0 means none and is skipped, so
        // all zeros gives null.
        val nextDue = store.entries.mapNotNull { it.st.sched?.takeIf { sc -> sc.enabled && sc.nextDue > 0 }?.nextDue }.minOrNull()
        return JSONObject()
            .put("occId", lead?.id ?: JSONObject.NULL)
            .put("reminderId", e?.id ?: JSONObject.NULL)
            .put("dueAt", lead?.due ?: JSONObject.NULL)
            .put("rev", e?.def?.optInt("rev") ?: 0)
            .put("stage", stage ?: JSONObject.NULL)
            .put("emotion", emotion(stage))
            .put("intensity", intensity(stage))
            .put("iconId", "stage${stage ?: 1}")
            // offAllowed: no entry is still gated; unlockAt: the leader entry's gate, if it has one.
            .put("offAllowed", store.entries.all { Core.offUnlockAt(it.st) <= now })
            .put("unlockAt", if (lead != null) Core.offUnlockAt(e!!.st).takeIf { u -> u > 0L } ?: JSONObject.NULL else JSONObject.NULL)
            .put("nextDue", nextDue ?: JSONObject.NULL)
            .put("capabilities", caps)
            .put("saveState", saveState)
            .put("reducedMotion", store.prefs.optBoolean("reducedMotion"))
            .put("highContrast", store.prefs.optBoolean("highContrast"))
            .put("pendingSync", false)
    }
}
