/*
 * Routes string operation names with JSON arguments to the extras features (capabilities, overlay,
 * outputs refresh, webhook, and proof enrollment and verification). Each operation answers with a
 * JSON object: "ok" true with its fields, or "ok" false with a short error code. call is the entry
 * point. It hands off to run and turns any thrown exception into an error reply, so callers always
 * get a JSONObject back. Operations that need UI start activities instead of returning data.
 */
package com.cydelor.alarm2048.extra

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject

/** In-process dispatch surface for the extras ops. */
object ExtrasBridge {

    /** Never throws; a failure is reported by its exception class name only. */
    fun call(c: Context, op: String, a: JSONObject = JSONObject()): JSONObject = try {
        run(c, op, a)
    } catch (t: Throwable) {
        err(t.javaClass.simpleName)    // category only, no message
    }

    /**
     * Null values are stored as JSONObject.NULL because org.json drops a key when it is put with
     * null, and callers then still see every requested field.
     */
    private fun ok(vararg kv: Pair<String, Any?>): JSONObject =
        JSONObject().put("ok", true).also { o -> kv.forEach { o.put(it.first, it.second ?: JSONObject.NULL) } }

    private fun err(why: String): JSONObject = JSONObject().put("ok", false).put("error", why)

    private fun start(c: Context, i: Intent): JSONObject {
        // The new-task flag lets the activity start from a Context that is not an Activity, such
        // as the application context.
        c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return ok()
    }

    private fun run(c: Context, op: String, a: JSONObject): JSONObject = when (op) {
        "extras.caps" -> ok("caps" to JSONObject().also { o ->
            ExtrasCaps.states(c).forEach { (id, sr) ->
                o.put(id, JSONObject().put("state", sr.first).put("reason", sr.second))
            }
        })

        "extras.overlay.set" -> {
            // optBoolean gives false when "on" is missing, so a call without arguments turns the
            // overlay off.
            val want = a.optBoolean("on")
            // Only enabling needs the permission. Disabling always succeeds and also hides any
            // overlay already shown.
            if (want && !ExtraOverlay.granted(c)) err("permission")
            else { ExtrasStore.setFlag(c, "overlay.on", want); if (!want) ExtraOverlay.hide(c); ok() }
        }

        // Opens the system overlay permission screen for this package.
        "extras.overlay.request" -> start(c, Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${c.packageName}")))

        "extras.refresh" -> { ExtrasOutputs.refresh(c); ok() }

        "extras.webhook.get" -> ok(
            "url" to ExtraWebhook.config(c)?.first,
            "hasToken" to (ExtraWebhook.config(c)?.second != null),
            "last" to ExtraWebhook.last(c))
        "extras.webhook.set" -> {
            // optString gives "" for missing keys, so a missing url reaches set as blank and
            // clears the whole webhook config, while an empty token is passed on as null.
            val url = a.optString("url"); val tok = a.optString("token")
            val err0 = ExtraWebhook.set(c, url, tok.ifEmpty { null })
            if (err0 == null) ok() else err(err0)
        }

        // Enrollment and verification run in their own activities.
        "extras.enroll" -> when (a.optString("kind")) {
            "motion" -> start(c, ExtraProof.intent(c, ExtraMotionActivity::class.java, null,
                a.optInt("steps", 0).coerceIn(0, 100000)))
            "qr" -> start(c, ExtraProof.intent(c, ExtraScanActivity::class.java, null))
            "nfc" -> start(c, ExtraProof.intent(c, ExtraNfcActivity::class.java, null))
            else -> err("invalid")
        }
        "extras.verify" -> {
            // A missing or empty occId ends the operation with "invalid" before any activity is
            // started.
            val occ = a.optString("occId").ifEmpty { return@run err("invalid") }
            when (a.optString("kind")) {
                "motion" -> start(c, ExtraProof.intent(c, ExtraMotionActivity::class.java, occ,
                    a.optInt("steps", 0).coerceIn(0, 100000)))
                "qr" -> start(c, ExtraProof.intent(c, ExtraScanActivity::class.java, occ))
                "nfc" -> start(c, ExtraProof.intent(c, ExtraNfcActivity::class.java, occ))
                else -> err("invalid")
            }
        }
        // Returns the enrolled hash for the given kind.
        "extras.enrolled" -> { val kind = a.optString("kind"); ok("hash" to ExtraProof.takeEnrolled(c, kind)) }

        // Posts a test payload in the background and records the result.
        "extras.webhook.test" -> {
            val cfg = ExtraWebhook.config(c)
            if (cfg != null) {
                val (url, tok) = cfg
                // The test post runs with occId "test", stage 0 and dueAt 0. The ok reply only
                // means it was started, and the outcome shows up later as "last" in
                // extras.webhook.get.
                Thread { ExtrasStore.put(c, "webhook.last", ExtraWebhook.post(url, tok, "test", 0, 0)) }.start()
                ok()
            } else err("no_url")
        }

        else -> err("unknown_op")      // no implicit fall-through
    }
}
