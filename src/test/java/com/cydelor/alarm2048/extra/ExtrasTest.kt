/*
 * Robolectric tests that take the extra challenges (QR, NFC tag, motion) through the whole path.
 * Each test creates and confirms a reminder through Kit, makes it ring, and opens the challenge
 * screen with a page message, exactly as the page would. It then submits a proof and checks
 * whether the reminder's list row still shows an active occurrence. Further tests cover the quick
 * shortcut, the quick settings tile and the overlay face, which all follow the same ring and page
 * flow.
 */
package com.cydelor.alarm2048.extra

import android.app.Activity
import android.content.pm.ShortcutManager
import android.nfc.Tag
import android.service.quicksettings.Tile
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.widget.ImageView
import com.cydelor.alarm2048.Engine
import com.cydelor.alarm2048.Kit
import com.cydelor.alarm2048.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    /**
     * A getter, so Kit.app is read at each use instead of once when the test object is built.
     */
    private val app get() = Kit.app

    /** The occurrence the reminder's list row shows as active, or null. */
    private fun active(id: String): String? = Engine.list(app).let { l ->
        (0 until l.length()).map(l::getJSONObject).first { it.getString("id") == id }
            .let { if (it.isNull("_active")) null else it.getString("_active") }
    }

    /**
     * Sets the challenge's extra kind plus any extra keys, then confirms the reminder so it can
     * ring.
     */
    private fun rem(id: String, extra: String, vararg kv: Pair<String, Any>) =
        Kit.confirmed(Kit.rem(id) { getJSONObject("challenge").put("extra", extra).apply { kv.forEach { put(it.first, it.second) } } })

    /** Opens a challenge screen through the page (enroll without occId, verify with it). */
    private fun <T : Activity> screen(cls: Class<T>, kind: String, occ: String?, steps: Int = 0): T {
        // The occ argument picks the message: null enrols a new proof, while an occurrence id
        // verifies against one.
        val r = Kit.page(if (occ == null) "extras.enroll" else "extras.verify",
            "args" to JSONObject().put("kind", kind).put("occId", occ).put("steps", steps))
        assertTrue(r.toString(), r.getJSONObject("data").getBoolean("ok"))
        // The activity is built from the intent the page actually started, so it receives the same
        // extras the app set.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).create().get()
    }

    /**
     * The Int varargs allow literals such as 0xA1, and toByte wraps them into signed bytes. No
     * tech list is attached.
     */
    private fun tag(vararg b: Int) = Tag.createMockTag(ByteArray(b.size) { b[it].toByte() }, IntArray(0), arrayOf(), 0L)

    @Test fun scannedQrCodeEndsTheAlarmOnlyWhenItMatches() {
        Kit.launch()
        rem("q", "qr", "code" to Enroll.qr("fridge door"))
        val occ = Kit.ring("q").id
        fun scan(text: String): Pair<String, Boolean> {
            // The code as the camera's Y plane shows it: dark modules 0, light ones 255.
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            val w = ExtraScanActivity.W
            // A synthetic luminance frame with the 240×240 code placed at column 200, row 120. A
            // byte of -1 reads as 255, a light pixel.
            val y = ByteArray(w * ExtraScanActivity.H) { i ->
                val x = i % w - 200; val r = i / w - 120
                if (x in 0 until 240 && r in 0 until 240 && m[x, r]) 0 else -1
            }
            val read = ExtraScanActivity.decode(y, w, ExtraScanActivity.H)!!
            // The decoded text passes through Enroll.qr, the same transform used at enrolment, so
            // the comparison is between like values.
            return ExtraProof.submit(screen(ExtraScanActivity::class.java, "qr", occ), "qr", Enroll.qr(read))
        }
        assertEquals("That doesn't match. Try again." to false, scan("garage door"))
        assertEquals(occ, active("q"))
        assertEquals("Checked in" to true, scan("fridge door"))
        assertNull(active("q"))
        assertEquals("checkin", Kit.page("history").getJSONArray("data").getJSONObject(0).getString("outcome"))
    }

    /**
     * The tag's UID bytes 04 A1 7F give the lowercase hex "04a17f" that was enrolled. The first
     * tap differs only in the last byte, and Kit.idle runs after each tap before anything is
     * checked.
     */
    @Test fun nfcTagAndMotionEndTheAlarmOnlyWhenTheyMatch() {
        Kit.launch()
        rem("n", "nfc", "nfc" to Enroll.nfc("04a17f", ""))
        rem("m", "motion", "steps" to 5)
        var occ = Kit.ring("n").id
        fun tap(vararg uid: Int) { screen(ExtraNfcActivity::class.java, "nfc", occ).onTagDiscovered(tag(*uid)); Kit.idle() }
        tap(4, 0xA1, 0x7E)
        assertEquals(occ, active("n"))
        tap(4, 0xA1, 0x7F)
        assertNull(active("n"))
        // Too few steps or shakes, a malformed count, a proof of another kind: it keeps ringing.
        occ = Kit.ring("m").id
        val a = screen(ExtraMotionActivity::class.java, "motion", occ, 5)
        // steps:4 is one short of the 5 requested, shake:9 fails where shake:10 later passes, a
        // non-numeric count is rejected, and a valid NFC proof does not count for a motion
        // challenge.
        for ((k, p) in listOf("motion" to "steps:4", "motion" to "shake:9", "motion" to "steps:x", "nfc" to Enroll.nfc("04a17f", "")))
            assertFalse(p, ExtraProof.submit(a, k, p).second)
        assertEquals(occ, active("m"))
        assertTrue(ExtraProof.submit(a, "motion", "steps:5").second)
        assertNull(active("m"))
        occ = Kit.ring("m").id
        assertTrue(ExtraProof.submit(screen(ExtraMotionActivity::class.java, "motion", occ), "motion", "shake:10").second)
        assertNull(active("m"))
    }

    /**
     * Enrolment runs without an occurrence. The page can read the hash once, and a second read
     * gives null.
     */
    @Test fun enrolmentKeepsTheTagHashForThePage() {
        Kit.launch()
        screen(ExtraNfcActivity::class.java, "nfc", null).onTagDiscovered(tag(4, 0xA1, 0x7F))
        Kit.idle()
        fun enrolled() = Kit.page("extras.enrolled", "args" to JSONObject().put("kind", "nfc")).getJSONObject("data")
        assertEquals(Enroll.nfc("04a17f", ""), enrolled().getString("hash"))
        assertTrue(enrolled().isNull("hash"))  // taken once
    }

    @Test fun quickShortcutAddsAnUnconfirmedOneOffCopy() {
        Kit.launch()
        Kit.confirmed(Kit.rem("base").put("title", "Pills"))
        val sc = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.first { it.id == "quick" }
        // Times taken before and after the activity runs bracket its clock read, so the expected
        // minute is caught even across a minute boundary.
        val before = ZonedDateTime.now().plusMinutes(10L)
        Robolectric.buildActivity(ExtraOpenActivity::class.java, sc.intent).create()
        val at = listOf(before, ZonedDateTime.now().plusMinutes(10L))
        val rows = Kit.page("list").getJSONArray("data")
        assertEquals(2, rows.length())
        val q = (0 until 2).map(rows::getJSONObject).first { it.getString("id") != "base" }
        // The copy is left unconfirmed, keeps the title, and becomes a one-off at the computed
        // date and time.
        assertTrue(q.isNull("confirmed"))
        assertEquals("Pills", q.getString("title"))
        assertEquals("once", q.getJSONObject("recur").getString("kind"))
        assertTrue(q.toString(), at.any {
            q.getString("time") == "%02d:%02d".format(it.hour, it.minute) &&
                q.getJSONObject("recur").getString("date") == it.toLocalDate().toString()
        })
        assertEquals("com.cydelor.alarm2048.AlarmActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun tileAndOverlayFollowAnActiveAlarm() {
        Kit.launch()
        ShadowSettings.setCanDrawOverlays(true)
        Kit.confirmed(Kit.rem("o").apply { getJSONObject("present").put("overlay", true) })
        val tile = Robolectric.buildService(ExtraTileService::class.java).create().get()
        // onStartListening runs before each read so that the tile refreshes its state first.
        fun state(): Int { tile.onStartListening(); return tile.qsTile.state }
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Overlay faces are the views added to the window manager with the application-overlay
        // window type.
        fun faces() = wm.views.filter { (it.layoutParams as WindowManager.LayoutParams).type == TYPE_APPLICATION_OVERLAY }
        assertEquals(Tile.STATE_INACTIVE, state())
        val occ = Kit.ring("o", 6 * 60_000L).id
        Kit.idle()
        assertEquals(Tile.STATE_ACTIVE, state())
        assertEquals(R.drawable.stage_face_2, shadowOf((faces().single() as ImageView).drawable).createdFromResId)
        // An emergency message held for 3000 ms ends the occurrence, after which the tile goes
        // inactive and the overlay view is removed.
        Kit.page("emergency", "occId" to occ, "heldMs" to 3000)
        assertEquals(Tile.STATE_INACTIVE, state())
        assertEquals(0, faces().size)
    }
}
