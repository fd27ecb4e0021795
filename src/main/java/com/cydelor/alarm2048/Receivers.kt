package com.cydelor.alarm2048

import android.content.BroadcastReceiver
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
