package com.cydelor.alarm2048.extra

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared plumbing of the challenge screens: their plain layout, their launch intent, and what a
 * proof does. Without an occurrence id a proof is an enrollment; with one it is a check-in.
 */
object ExtraProof {

    /** A vertical layout of a title and a status line, built in code; returns (root, status). */
    fun layout(a: Activity, title: String): Pair<View, TextView> {
        val pad = (24 * a.resources.displayMetrics.density).toInt()
        val head = TextView(a).apply { text = title; textSize = 22f; setTextColor(Color.WHITE) }
        val status = TextView(a).apply { textSize = 18f; setTextColor(Color.LTGRAY); setPadding(0, pad, 0, 0) }
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            setPadding(pad, pad, pad, pad)
            addView(head)
            addView(status)
        }
        return root to status
    }

    /** A null occId starts an enrollment. Steps only matter to the motion screen. */
    fun intent(c: Context, cls: Class<out Activity>, occId: String?, steps: Int = 0): Intent =
        Intent(c, cls).putExtra("occId", occId).putExtra("steps", steps)

    /**
     * Enrolls the proof hash, or asks the host to check the occurrence in with it. Returns the
     * message to show and whether the screen is done.
     */
    fun submit(a: Activity, kind: String, proof: String): Pair<String, Boolean> {
        val occId = a.intent.getStringExtra("occId")
        if (occId == null) {
            // Kept until the page takes it through takeEnrolled.
            ExtrasStore.put(a, "enrolled.$kind", proof)
            return "Enrolled" to true
        }
        // A missing host or a thrown error counts as no match.
        return if (hostCall { it.checkIn(a, occId, kind, proof) } == true) "Checked in" to true
        else "That doesn't match. Try again." to false
    }

    /** The last enrolled hash of this kind, removed as it is read; null when there is none. */
    fun takeEnrolled(c: Context, kind: String): String? =
        ExtrasStore.get(c, "enrolled.$kind").also { ExtrasStore.put(c, "enrolled.$kind", null) }
}
