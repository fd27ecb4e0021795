package com.cydelor.alarm2048

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Editor preview of a single output, stopped after 3 s (9 s for sound). Screen effects are UI-only
 * and are not previewed here.
 */
object Audition {
  private val h = Handler(Looper.getMainLooper())
  private var cur: Outputs? = null

  @Synchronized fun start(c: Context, kind: String, value: JSONObject?): String {
    // Stopping first keeps a single preview and clears any pending timer from the previous one.
    stop()
    // Never play over a ringing alarm.
    if (RingService.owner != null) return "busy"
    // Assigned before start so the completion callback's stop() finds and clears this preview.
    val o = Outputs(c); cur = o
    val spec = when (kind) {
      "sound" -> Rem.SOUNDS[value?.optString("id")]?.let {
        OutSpec(it, false, value?.optInt("volume", 80) ?: 80, null, false, "off", 100, "off", null)
      } ?: return "bad"
      "vibrate" -> OutSpec(null, false, 0, null, false, value?.optString("pattern", "pulse") ?: "pulse", value?.optInt("strength", 100) ?: 100, "off", null)
      "torch" -> OutSpec(null, false, 0, null, false, "off", 100, value?.optString("mode", "steady") ?: "steady", null)
      "speak" -> OutSpec(Cfg.FALLBACK_SOUND, false, 80, null, false, "off", 100, "off", value?.optString("text")?.take(200)?.ifBlank { "Reminder" } ?: "Reminder")
      else -> return "screen_is_ui" // screen effects are UI-only
    }
    val res = o.start(spec) { stop() }
    // The identity check stops only this preview, never a newer one started since.
    h.postDelayed({ if (cur === o) stop() }, if (kind == "sound") 9000L else 3000L)
    // Prefer the result reported for the requested kind, then any result, else "ok".
    return res[kind] ?: res.values.firstOrNull() ?: "ok"
  }

  @Synchronized fun stop() { cur?.stop(); cur = null; h.removeCallbacksAndMessages(null) }
}
