/*
 * Drives the settings screen through page messages and checks each reply along with its side
 * effects. These cover stored display prefs, permission requests, sound auditions recorded into
 * caps, the diagnose run, import and export with the document pickers, the updater staying idle,
 * and the webhook and overlay extras. Kit.page returns a reply at once; ext wraps extras
 * operations that take an args object; later collects replies that come only after a picker
 * result.
 */
package com.cydelor.alarm2048

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

/** The settings screen's jobs, sent as page messages. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Every shadow media player reports 2000 ms, so audition and diagnose sounds can be prepared
     * and finish without real files.
     */
    @Before fun sounds() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }

    private fun caps() = Kit.page("caps").getJSONObject("data")
    private fun ext(op: String, args: JSONObject = JSONObject()) = Kit.page(op, "args" to args).getJSONObject("data")
    /**
     * Indexes the list rows by id, so tests look reminders up regardless of their order.
     */
    private fun rows() = Kit.page("list").getJSONArray("data").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { r -> r.getString("id") to r } } }
    /** A message whose reply comes later (the document pickers). */
    private fun later(type: String) = ShadowWebViewCompat.send(JSONObject().put("v", 1).put("type", type).put("id", 7).toString()).also { Kit.idle() }

    @Test fun setPrefsOverwritesBothFlags() {
        Kit.launch()
        // setPrefs replaces both flags: a message without reducedMotion sets it to false rather
        // than keeping the earlier true.
        Kit.page("setPrefs", "reducedMotion" to true, "highContrast" to true)
        val p = Kit.page("setPrefs", "highContrast" to true).getJSONObject("data")
        assertFalse(p.getBoolean("reducedMotion")); assertTrue(p.getBoolean("highContrast"))
        assertEquals(p.toString(), Kit.page("getPrefs").getJSONObject("data").toString())
    }

    @Test fun requestAsksForThePermissionOrOpensItsScreen() {
        // Exact alarms are denied and notifications are not granted, so both capabilities start in
        // the permission state.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val a = Kit.launch().get()
        assertEquals("permission", caps().getJSONObject("notify").getString("state"))
        // For notify, the request raises the runtime permission prompt; for exact, it opens the
        // system screen for this package; an unknown cap is invalid.
        assertEquals("permission", Kit.page("request", "cap" to "notify").getJSONObject("data").getString("state"))
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        Kit.page("request", "cap" to "exact")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.action)
        assertEquals("package:com.cydelor.alarm2048", i.dataString)
        assertEquals("invalid", Kit.page("request", "cap" to "camera").getString("err"))
        // caps reads the permission each time it is asked, so the grant shows without a relaunch.
        shadowOf(Kit.app).grantPermissions(POST_NOTIFICATIONS)
        assertEquals("active", caps().getJSONObject("notify").getString("state"))
    }

    @Test fun auditionResultIsRecordedLikeTheSelfTest() {
        Kit.launch()
        fun play(id: String) = Kit.page("audition", "kind" to "sound", "value" to JSONObject().put("id", id).put("volume", 50))
            .getJSONObject("data").getString("result")
        assertEquals("bad", play("kazoo"))   // refused, never recorded
        assertEquals("untested", caps().getJSONObject("sound").getString("reason"))
        // A successful result starts with ok and is stored verbatim as the sound capability's
        // reason, which also makes the capability active.
        val res = play("buzzer")
        assertTrue(res, res.startsWith("ok"))
        assertEquals("{\"state\":\"active\",\"reason\":\"$res\"}", caps().getJSONObject("sound").toString())
        assertTrue(Kit.page("auditionStop").getBoolean("ok"))
        // An audition kind other than sound is refused with invalid.
        assertEquals("invalid", Kit.page("audition", "kind" to "horn").getString("err"))
    }

    @Test fun diagnoseRunsEachStepAndRecordsIt() {
        Kit.launch()
        // The reminder turns on torch, spoken title and a pulse vibration, so diagnose has all
        // four outputs to try.
        Kit.confirmed(Kit.rem("d1") {
            put("title", "Pills").put("torch", "steady").put("speak", "title")
            getJSONObject("vibrate").put("pattern", "pulse")
        })
        val steps = listOf("sound", "vibrate", "torch", "speak")
        assertEquals(JSONArray(steps).toString(), Kit.page("diagnose", "rid" to "d1").getJSONObject("data").getJSONArray("started").toString())
        // Eleven seconds of looper time let every step finish and record its outcome, so no reason
        // is left at untested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val c = caps()
        for (s in steps) assertNotEquals(s, "untested", c.getJSONObject(s).getString("reason"))
    }

    @Test fun importSkipsTakenIdsAndArrivesUnconfirmedWithoutToken() {
        Kit.launch()
        // export leaves the webhook token out of its text.
        Kit.confirmed(Kit.rem("r1") { put("title", "Pills").put("webhook", JSONObject().put("url", "https://h.invalid/x").put("token", "s3cret")) })
        val text = Kit.page("export").getJSONObject("data").getString("text")
        assertFalse(text, "s3cret" in text)
        // Importing the same file adds nothing because id r1 is taken. After renaming the row to
        // r2 one reminder is imported; it keeps its title but arrives unconfirmed and without the
        // token put back into the file, while r1 keeps its confirmation.
        assertEquals(0, Kit.page("import", "text" to text).getJSONObject("data").getInt("count"))
        val file = JSONObject(text)
        file.getJSONArray("reminders").getJSONObject(0).put("id", "r2").getJSONObject("webhook").put("token", "s3cret")
        assertEquals(1, Kit.page("import", "text" to file.toString()).getJSONObject("data").getInt("count"))
        val r = rows()
        assertFalse(r.getValue("r1").isNull("confirmed"))
        val r2 = r.getValue("r2")
        assertEquals("Pills", r2.getString("title")); assertTrue(r2.isNull("confirmed"))
        assertTrue(r2.getJSONObject("webhook").isNull("token"))
    }

    @Test fun backupFileGoesThroughTheDocumentPicker() {
        val a = Kit.launch().get()
        Kit.confirmed(Kit.rem("r1") { put("title", "Pills") })
        // The content resolver shadow captures what the app writes to this uri and later supplies
        // those bytes back as input.
        val out = ByteArrayOutputStream(); val uri = Uri.parse("content://docs/backup.json")
        shadowOf(a.contentResolver).registerOutputStream(uri, out)
        // exportFile starts a CREATE_DOCUMENT picker and replies only after receiveResult delivers
        // the chosen uri.
        val saved = later("exportFile")
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action); assertTrue(saved.isEmpty())
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(JSONObject(saved.single()).getJSONObject("data").getBoolean("saved"))
        // Removing r1 before the import shows that the reminder comes back from the bytes that
        // were written.
        assertTrue(Kit.page("remove", "rid" to "r1").getBoolean("ok"))
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        val got = later("importFile")
        val open = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(1, JSONObject(got.single()).getJSONObject("data").getInt("count"))
        assertEquals("Pills", rows().getValue("r1").getString("title"))
    }

    /** The updater fetches a fixed https address (no setting for it) and needs the app key's
     *  signature; here the fetch fails, so nothing may be offered or installed. */
    @Test fun updateStaysUnofferedWithoutASignedManifest() {
        Kit.launch()
        assertNotEquals("available", Kit.page("checkUpdate").getJSONObject("data").getString("state"))
        Thread.sleep(500); Kit.idle()   // let the updater's own thread finish its (failing) fetch
        // Without a fetched manifest, applyUpdate reports no version, starts no activity and opens
        // no installer session.
        val r = Kit.page("applyUpdate").getJSONObject("data")
        assertNotEquals("available", r.getString("state")); assertTrue(r.isNull("version"))
        assertNull(shadowOf(Kit.app).nextStartedActivity)
        assertTrue(Kit.app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun webhookRefusesPrivateUrlsAndRecordsItsTest() {
        Kit.launch()
        // The guard rejects plain http, IP literals and localhost, each with its own error code,
        // and stores no url.
        for ((u, why) in listOf("http://hooks.example.com/x" to "not_https", "https://192.168.1.5/x" to "ip_literal", "https://localhost/" to "local_name"))
            assertEquals(why, ext("extras.webhook.set", JSONObject().put("url", u)).getString("error"))
        assertTrue(ext("extras.webhook.get").isNull("url"))
        val url = "https://alarm-hook.invalid/x"   // passes the guard, resolves to nothing: no traffic
        assertTrue(ext("extras.webhook.set", JSONObject().put("url", url).put("token", "t0k")).getBoolean("ok"))
        val g = ext("extras.webhook.get")
        assertEquals(url, g.getString("url")); assertTrue(g.getBoolean("hasToken")); assertTrue(g.isNull("last"))
        // test replies ok at once; the send runs in the background and its outcome is written to
        // last, which the test polls for.
        assertTrue(ext("extras.webhook.test").getBoolean("ok"))
        Kit.waitFor { !ext("extras.webhook.get").isNull("last") }
        // The failure is recorded as fail: plus the exception's class name, and the webhook
        // capability turns to error.
        assertEquals("fail:UnknownHostException", ext("extras.webhook.get").getString("last"))
        assertEquals("error", ext("extras.caps").getJSONObject("caps").getJSONObject("webhook").getString("state"))
    }

    @Test fun overlayNeedsItsPermission() {
        Kit.launch()
        // Turning the overlay on needs the draw-over-apps permission; once granted the call
        // succeeds and the overlay capability reads active.
        assertEquals("permission", ext("extras.overlay.set", JSONObject().put("on", true)).getString("error"))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(ext("extras.overlay.set", JSONObject().put("on", true)).getBoolean("ok"))
        assertEquals("active", ext("extras.caps").getJSONObject("caps").getJSONObject("overlay").getString("state"))
    }
}
