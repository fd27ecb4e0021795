package com.cydelor.alarm2048

import android.content.Context
import android.content.Intent
import com.cydelor.alarm2048.extra.ActiveInfo
import com.cydelor.alarm2048.extra.Challenge
import com.cydelor.alarm2048.extra.Enroll
import com.cydelor.alarm2048.extra.ExtraMotionActivity
import com.cydelor.alarm2048.extra.ExtrasHost
import com.cydelor.alarm2048.extra.NextInfo
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/**
 * The app's side of the extras: reads and changes app state only through [Engine].
 */
object HostImpl : ExtrasHost {

    /** The leader occurrence, with its stage computed as [Snap.build] does (1-based). */
    override fun active(ctx: Context): ActiveInfo? {
        val s = Engine.load(ctx)
        val now = Engine.now()
        val lead = Core.leader(s.occs(), now) ?: return null
        val e = s.byOcc(lead.id) ?: return null
        val stage = if (Core.escalates(lead.cfg)) Core.stageAt(lead, now) + 1 else 1
        return ActiveInfo(lead.id, e.id, stage, lead.due)
    }

    /** Earliest due time among enabled schedules; a nextDue of 0 means none. */
    override fun next(ctx: Context): NextInfo? =
        Engine.load(ctx).entries.mapNotNull { e ->
            e.st.sched?.takeIf { it.enabled && it.nextDue > 0 }?.let { NextInfo(e.id, it.nextDue) }
        }.minByOrNull { it.dueAt }

    /**
     * An unconfirmed one-off copy of the newest confirmed reminder, due [minutesFromNow] from now
     * in that reminder's zone. Returns the new id, or null when no reminder is confirmed.
     */
    override fun createQuick(ctx: Context, minutesFromNow: Int): String? {
        val src = Engine.load(ctx).entries.map { it.def }.filter { Rem.confirmed(it) }
            .maxByOrNull { Rem.confirmedAt(it) } ?: return null
        val at = Instant.ofEpochMilli(Engine.now() + minutesFromNow * 60_000L)
            .atZone(Recurrence.zoneOf(src.optJSONObject("tz")))
        val id = Rem.newId()
        val def = Rem.copy(src).put("id", id).put("rev", 1).put("confirmed", JSONObject.NULL)
            .put("recur", JSONObject().put("kind", "once").put("date", at.toLocalDate().toString()))
            .put("time", "%02d:%02d".format(Locale.ROOT, at.hour, at.minute))
        return if (Engine.save(ctx, def) is SaveRes.Ok) id else null
    }

    override fun openApp(ctx: Context, occId: String?) {
        val i = Intent(ctx, AlarmActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (occId != null) i.putExtra(Engine.EXTRA_OCC, occId)
        ctx.startActivity(i)
    }

    /** The challenge the occurrence started with; null when it has none. */
    override fun challengeFor(ctx: Context, occId: String): Challenge? {
        val e = Engine.load(ctx).byOcc(occId) ?: return null
        val ch = (e.occDef ?: e.live ?: e.def).optJSONObject("challenge") ?: return null
        // isNull also covers a missing key; optString would turn a JSON null into "null".
        fun str(k: String) = if (ch.isNull(k)) null else ch.getString(k)
        val extra = str("extra") ?: return null
        return Challenge(extra, str("code"), str("nfc"), ch.optInt("steps"))
    }

    /**
     * A proof of the challenge's own kind checks the occurrence in. Motion proofs are
     * "steps:N" or "shake:N", as [ExtraMotionActivity] submits them.
     */
    override fun checkIn(ctx: Context, occId: String, kind: String, proof: String): Boolean {
        val ch = challengeFor(ctx, occId) ?: return false
        if (ch.kind != kind) return false
        val ok = when (kind) {
            "qr" -> Enroll.same(proof, ch.code)
            "nfc" -> Enroll.same(proof, ch.nfc)
            "motion" -> {
                val n = proof.substringAfter(':').toIntOrNull()
                when (proof.substringBefore(':')) {
                    "steps" -> n != null && n >= ch.steps
                    "shake" -> n != null && n >= ExtraMotionActivity.SHAKES
                    else -> false
                }
            }
            else -> false
        }
        return ok && Engine.checkedIn(ctx, occId)
    }
}
