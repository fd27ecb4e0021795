package com.cydelor.alarm2048

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Keeps the broadcast alive while the inner work runs. */
fun BroadcastReceiver.async(f: () -> Unit) {
    // goAsync keeps the broadcast pending until finish is called.
    val pr = goAsync()
    Thread {
        // finish runs in finally, so a failing task still releases the broadcast. The error is
        // logged, not rethrown.
        try { f() } catch (t: Throwable) { Log.w("MomAlarm", "receiver failed: $t") } finally { pr.finish() }
    }.start()
}

/** Boot, app update, clock and zone changes, and the exact-alarm grant: the alarms are set again. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = async {
        when (i.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> DirectBoot.onLockedBoot(c)
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> Engine.resume(c, false)
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> Engine.resume(c, true)
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> Engine.arm(c)
        }
    }
}
