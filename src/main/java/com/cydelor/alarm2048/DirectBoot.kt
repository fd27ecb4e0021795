/*
 * Keeps a fallback alarm for the time between boot and the first unlock. write picks the earliest
 * enabled entry with a positive nextDue and a live config, then stores its id, due time and first
 * sound as JSON under "rec" in device-protected preferences, or removes the key when nothing
 * qualifies. onLockedBoot reads that record while the user is still locked and sets an alarm-clock
 * PendingIntent for it. onFire reads the same record, starts RingService and schedules the next
 * slot. Both stop early once the user is unlocked or the record is missing or unparsable.
 */
package com.cydelor.alarm2048

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.UserManager
import android.util.Log
import org.json.JSONObject
import kotlin.math.max

// 부팅~첫 잠금 해제 사이의 fallback 알람: 가장 이른 예정 항목을 device-protected 저장소(Direct Boot)에 기록해 두고
// 잠금 상태에서 울린다
object DirectBoot {
    private const val P = "dboot"
    const val ACTION = "com.cydelor.alarm2048.DIRECT"

    fun record(rem: String, due: Long, soundRes: String): JSONObject =
        JSONObject().put("id", rem).put("due", due).put("sound", soundRes)

    private fun dp(c: Context) =
        c.createDeviceProtectedStorageContext().getSharedPreferences(P, Context.MODE_PRIVATE)

    // 가장 이른 예정 항목 1개만 남긴다
    fun write(c: Context, s: Store) {
        val best = s.entries.mapNotNull { e ->
            val sc = e.st.sched
            if (sc == null || !sc.enabled || sc.nextDue <= 0 || e.live == null) null else e to sc
        }.minByOrNull { it.second.nextDue }
        // This apply is Kotlin's scope function, so commit() writes synchronously before write
        // returns.
        dp(c).edit().apply {
            if (best == null) remove("rec")
            else {
                // The non-null assertion holds because the filter above dropped entries whose live
                // is null.
                val snds = Rem.stageSounds(best.first.live!!)
                putString("rec", record(best.first.id, best.second.nextDue,
                    Rem.pickSound(snds, 0, false, 0)).toString())
            }
        }.commit()
    }

    /**
     * Intents are told apart by the data URI per rem, not by extras, so FLAG_UPDATE_CURRENT
     * overwrites due and slot on the pending intent for the same rem.
     */
    fun pi(c: Context, rem: String, due: Long, slot: Int): PendingIntent =
        PendingIntent.getBroadcast(c, 0, Intent(c, AlarmReceiver::class.java).setAction(ACTION)
            .setData(Uri.parse(PIds.direct(rem))).putExtra("due", due).putExtra("slot", slot)
            .putExtra("rem", rem),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun unlocked(c: Context) = c.getSystemService(UserManager::class.java).isUserUnlocked

    // 잠금 상태로 부팅됐을 때 저장된 기록으로 fallback 알람을 예약한다
    fun onLockedBoot(c: Context) {
        if (unlocked(c)) return
        val rec = dp(c).getString("rec", null) ?: return
        val r = try {
            JSONObject(rec)
        } catch (_: Exception) {
            return
        }
        val am = c.getSystemService(AlarmManager::class.java)
        // A past due time is pushed to one second from now, but the intent still carries the
        // original due, so slot offsets stay measured from it.
        val at = max(r.getLong("due"), System.currentTimeMillis() + 1000)
        // Without exact-alarm permission nothing is scheduled and the fallback stays silent.
        if (canScheduleExact(c)) am.setAlarmClock(
            AlarmManager.AlarmClockInfo(at, null), pi(c, r.getString("id"), r.getLong("due"), 0))
    }

    // Android 12 이상에서는 정확한 알람 권한을 확인한다
    private fun canScheduleExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    // 잠금 중 fallback 발화: 링을 20초 울리고 다음 슬롯으로 다시 예약한다
    fun onFire(c: Context, i: Intent) {
        if (unlocked(c)) return
        val dp = dp(c)
        val rec = dp.getString("rec", null) ?: return
        val r = try {
            JSONObject(rec)
        } catch (_: Exception) {
            return
        }
        // The extras win over the record, which is only the default when an extra is absent.
        val due = i.getLongExtra("due", r.getLong("due")); val slot = i.getIntExtra("slot", 0)
        try {
            c.startForegroundService(Intent(c, RingService::class.java)
                .putExtra("direct", true).putExtra("sound", r.getString("sound"))
                .putExtra("ms", Cfg.RING_MAX_MS))
        } catch (e: Exception) {
            // A failed ring start is only logged; the next slot is still scheduled below.
            Log.w("MomAlarm", "direct ring not started: $e")
        }
        // The original due is passed on unchanged, so each slot's time is due plus that slot's
        // offset, not the previous firing plus an offset.
        val next = due + Cfg.offsetMs(slot + 1)
        // The next firing is at least five seconds from now even if the computed slot time has
        // already passed.
        if (canScheduleExact(c)) c.getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, max(next, System.currentTimeMillis() + 5_000),
            pi(c, r.getString("id"), due, slot + 1))
    }
}
