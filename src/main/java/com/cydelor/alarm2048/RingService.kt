package com.cydelor.alarm2048

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

/** Plays the reminder's outputs with a hard time cap, then ends the ring and stops itself. */
class RingService : Service() {
    private var out: Outputs? = null
    private var wake: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(i: Intent?) = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        if (i != null && i.getBooleanExtra("direct", false)) return direct(i)
        val rem = i?.getStringExtra(Engine.EXTRA_REM) ?: Engine.LEGACY_REM
        val occ = i?.getStringExtra(Engine.EXTRA_OCC) ?: ""
        val gen = i?.getIntExtra("gen", -1) ?: -1
        val maxHint = i?.getLongExtra("ms", Cfg.RING_MAX_MS) ?: Cfg.RING_MAX_MS

        val plan = Engine.ringPlan(this, rem, occ, gen, maxHint)
        // A discarded start while a ring plays leaves that ring and its notice alone: the service
        // is already in the foreground.
        if (plan == null && owner != null) return START_NOT_STICKY
        // Goes foreground before the null check, so even a start that is discarded meets the
        // foreground-start requirement.
        startForegroundCompat(rem, occ, plan?.full == true)
        if (plan == null) { stopSelf(); return START_NOT_STICKY }

        // tear down any previous ring before starting this one
        release()
        // Set after release(), because release() clears owner.
        owner = RingOwner(rem, occ, gen)
        // release() drops the pending hard-cap callback, so the cap can't fire again after an
        // earlier end.
        val end = {
            release()
            Engine.ringEnded(this, rem, occ, gen)
            stopSelf()
        }
        val pm = getSystemService(PowerManager::class.java)
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mom2048:ring").apply {
            // Not reference counted, so one release() frees it. The timeout outlives the cap
            // slightly, e.g. maxMs 20 000 gives 25 000 ms, so the lock still expires if end never
            // runs.
            setReferenceCounted(false); acquire(plan.maxMs + 5_000)
        }
        out = Outputs(this)
        val res = out!!.start(plan.spec) { if (plan.spec.loop) Unit else end() }  // a non-looping sound ends the ring when done
        // A vibrate result of "off" is not recorded. A result counts as success only if it starts
        // with "ok".
        res.forEach { (k, v) -> if (k != "vibrate" || v != "off") Engine.recordDiag(this, k, v.startsWith("ok"), v) }

        if (res["sound"] == "no_audio") {
            // no audio could be played: end right away
            end(); return START_NOT_STICKY
        }
        handler.postDelayed({ end() }, plan.maxMs)   // hard cap
        return START_NOT_STICKY
    }

    /**
     * Test play: no plan, no wake lock, no ringEnded report. It stops when the sound finishes or
     * after a fixed 20 s.
     */
    private fun direct(i: Intent): Int {
        startForegroundCompat(null, "", false)
        release()
        owner = RingOwner("direct", "direct", 0)
        out = Outputs(this)
        val end: () -> Unit = { release(); stopSelf() }
        out!!.start(OutSpec(i.getStringExtra("sound"), false, 100, null, false, "pulse", 100, "off", null)) { end() }
        handler.postDelayed({ end() }, Cfg.RING_MAX_MS)
        return START_NOT_STICKY
    }

    private fun startForegroundCompat(rem: String?, occId: String, full: Boolean) {
        Engine.ensureChannels(this)
        val openPi = if (rem != null) Engine.openIntent(this, rem, occId, Engine.RING_ID) else null
        val body = if (rem != null) "Playing your reminder sound." else Copy.PUBLIC
        val b = Notification.Builder(this, Engine.CH_RING)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(Copy.TITLE).setContentText(body)
            .apply { if (openPi != null) setContentIntent(openPi) }
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_ALARM).setOngoing(true)
        // From API 34 a foreground service type must be passed. RING_ID keeps a single ring
        // notification.
        if (Build.VERSION.SDK_INT >= 34) startForeground(Engine.RING_ID, b.build(),
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        else startForeground(Engine.RING_ID, b.build())
    }

    private fun release() {
        handler.removeCallbacksAndMessages(null)
        out?.stop(); out = null
        // The lock may already have timed out, hence the isHeld check.
        if (wake?.isHeld == true) wake!!.release(); wake = null
        owner = null
    }

    override fun onDestroy() { release(); super.onDestroy() }

    companion object {
        /**
         * Null whenever no ring is playing.
         */
        @Volatile var owner: RingOwner? = null
    }
}
