package com.cydelor.alarm2048.extra

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import org.json.JSONException

/**
 * The app-entry half of every quick action: runs the requested mode against the host and
 * finishes. Quick mode creates a quick reminder first; other modes open the app on the active
 * occurrence, if any. If the host isn't ready, a Toast is shown instead.
 */
class ExtraOpenActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Any failure, including a JSONException from the host, is swallowed. The activity always
        // finishes, since it shows no screen of its own.
        try {
            // A missing mode defaults to open. Board and unknown modes take the open path.
            run(this, intent.getStringExtra("mode") ?: OPEN, intent.getIntExtra("minutes", 0))
        } catch (_: Throwable) {
        }
        finish()
    }

    companion object {
        const val OPEN = "open"
        const val QUICK = "quick"
        const val BOARD = "board"

        @Throws(JSONException::class)
        fun run(c: Context, mode: String, minutes: Int) {
            val h = Extras.host
            if (h == null) {
                Toast.makeText(c, "MOM's 2048 Reminder isn't ready", Toast.LENGTH_SHORT).show()
                return
            }
            if (mode == QUICK) {
                val draft = h.createQuick(c, minutes)
                // A null draft hides the quick shortcut. A created draft refreshes the outputs
                // instead.
                if (draft == null) ExtraShortcuts.hideQuick(c) else ExtrasOutputs.refresh(c)
                h.openApp(c, null)
                return
            }
            // Open the app on the active occurrence, if there is one.
            val info = h.active(c)
            h.openApp(c, info?.occId)
        }

        /**
         * The action encodes mode and minutes. For example, quick with 15 gives
         * "com.cydelor.alarm2048.extra.quick15".
         */
        fun intent(c: Context, mode: String, minutes: Int = 0) =
            Intent(c, ExtraOpenActivity::class.java)
                // A distinct action per mode and minutes keeps each entry point's intent separate.
                .setAction("com.cydelor.alarm2048.extra.$mode$minutes")
                .putExtra("mode", mode).putExtra("minutes", minutes)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
    }
}
