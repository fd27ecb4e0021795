package com.cydelor.alarm2048

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

// Runs an alarm's sound, vibration, torch and speech once each, one step at a time.
object Diagnose {

    private val h = Handler(Looper.getMainLooper())

    // Schedules the steps 3.5 s apart and returns their names. `rem` null, or an unknown
    // reminder, uses the diag defaults.
    fun run(c: Context, rem: String?): JSONArray {
        val def = rem?.let { Engine.load(c).find(it)?.def } ?: Rem.defaults("diag")
        val r = Rem.copy(def)
        val steps = ArrayList<Pair<String, JSONObject>>()

        val snd = r.getJSONObject("sound")
        steps.add("sound" to JSONObject()
            .put("id", Rem.stageSounds(r).firstOrNull { it.isNotEmpty() } ?: "air-horn")
            .put("volume", snd.optInt("volume", 80)))
        val v = r.getJSONObject("vibrate")
        // Steps set to "off" are skipped, so later steps move up into earlier time slots.
        if (v.optString("pattern") != "off")
            steps.add("vibrate" to JSONObject().put("pattern", v.optString("pattern")).put("strength", v.optInt("strength", 100)))
        if (r.optString("torch") != "off")
            steps.add("torch" to JSONObject().put("mode", r.optString("torch")))
        if (r.optString("speak") == "title")
            steps.add("speak" to JSONObject().put("text", r.optString("title").ifBlank { "Reminder" }))

        // Step i starts at 3500 * i ms. The first runs at once, and a fourth step starts after
        // 10.5 s.
        steps.forEachIndexed { i, (type, args) ->
            h.postDelayed({
                val res = Audition.start(c, type, args)
                // Busy, bad and off results are never recorded. Others count as success only when
                // they start with "ok".
                if (res !in setOf("busy", "bad", "off")) {
                    Engine.recordDiag(c, type, res.startsWith("ok"), res)
                }
            }, 3500L * i)
        }
        // Names come back in run order, before any step has run.
        return JSONArray(steps.map { it.first })
    }
}
