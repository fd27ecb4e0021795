package com.cydelor.alarm2048.extra

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import com.cydelor.alarm2048.R

/**
 * The stage face drawn over other apps while a reminder escalates. It takes no focus or
 * touches, so the app underneath stays usable.
 */
object ExtraOverlay {
    private val FACES = intArrayOf(R.drawable.stage_face_1, R.drawable.stage_face_2,
        R.drawable.stage_face_3, R.drawable.stage_face_4)
    private val main = Handler(Looper.getMainLooper())
    /** The one view on screen; touched only on the main thread. */
    private var view: ImageView? = null

    fun granted(c: Context): Boolean = Settings.canDrawOverlays(c)
    fun enabled(c: Context): Boolean = ExtrasStore.flag(c, "overlay.on")

    /** Adds the face for [stage] (1-based, clamped to 1..4), or swaps the one already shown. */
    fun show(c: Context, stage: Int) {
        if (!granted(c) || !enabled(c)) return
        val app = c.applicationContext
        main.post {
            // A failed add, e.g. the permission revoked meanwhile, leaves nothing shown.
            runCatching {
                val v = view ?: ImageView(app).also { app.getSystemService(WindowManager::class.java).addView(it, params(app)); view = it }
                v.setImageResource(FACES[stage.coerceIn(1, 4) - 1])
            }
        }
    }

    fun hide(c: Context) {
        val app = c.applicationContext
        main.post {
            view?.let { v -> runCatching { app.getSystemService(WindowManager::class.java).removeView(v) } }
            view = null
        }
    }

    /** A 96 dp square in the top end corner. */
    private fun params(c: Context): WindowManager.LayoutParams {
        val px = (96 * c.resources.displayMetrics.density).toInt()
        return WindowManager.LayoutParams(
            px, px,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END }
    }
}
