/*
 * Robolectric tests of the system broadcasts that set reminders again: boot, locked boot and zone
 * change. Each broadcast is sent as Android would send it and reaches the manifest receiver, and
 * the tests then read the shadow AlarmManager, the list rows and the history. Receivers finish
 * their work on their own thread, so every check after a broadcast polls with Kit.waitFor. Each
 * test starts with the notification permission granted, exact alarms allowed and the activity
 * launched, so Kit.confirmed can save through the page.
 */
package com.cydelor.alarm2048

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.UserManager
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app get() = Kit.app
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Kit.launch()
    }

    /** Sends [action] to the app as Android does; the manifest's receiver gets it. */
    private fun broadcast(action: String) { app.sendBroadcast(Intent(action)); Kit.idle() }

    /**
     * Cancels each scheduled operation through the real AlarmManager, which empties the shadow's
     * list. The alarm asserted later can then only come from the broadcast under test.
     */
    private fun clearAlarms() = am.scheduledAlarms.mapNotNull { it.operation }.forEach(app.getSystemService(AlarmManager::class.java)::cancel)

    /**
     * Looks the reminder up in Engine.list; first() throws NoSuchElementException when no row has
     * that id.
     */
    private fun row(id: String) = Engine.list(app).let { l -> (0 until l.length()).map(l::getJSONObject).first { it.getString("id") == id } }

    /** The next due the list shows for [id]. */
    private fun next(id: String): Long = row(id).optLong("_next")

    /** The first 07:00 after now in [zone]. */
    private fun seven(zone: ZoneId): Long {
        // Takes today's 07:00 in zone. If that is at or before now, the next day's 07:00 is used
        // instead, because isAfter is strict.
        val t = ZonedDateTime.now(zone).with(LocalTime.of(7, 0))
        return (if (t.isAfter(ZonedDateTime.now(zone))) t else t.plusDays(1)).toInstant().toEpochMilli()
    }

    /** Rewrites [id]'s stored next due to [at], as if the phone was off when it passed. */
    private fun due(id: String, at: Long) = Kit.state(id) { it.getJSONObject("sched").put("due", at) }

    @Test fun bootSetsTheAlarmAgainAtItsNextDue() {
        Kit.confirmed(Kit.rem("b"))
        clearAlarms()
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        Kit.waitFor { am.scheduledAlarms.isNotEmpty() }
        // single() also proves that boot left exactly one alarm, at the default reminder's 07:00
        // slot.
        val a = am.scheduledAlarms.single()
        assertEquals(seven(ZoneId.systemDefault()), a.triggerAtMs)
        assertEquals(Engine.ACTION_DAILY, shadowOf(a.operation).savedIntent.action)
    }

    @Test fun dueMissedWhileOffIsRecordedWhenLongAgoAndRingsWhenRecent() {
        Kit.confirmed(Kit.rem("old"))
        Kit.confirmed(Kit.rem("late"))
        val now = System.currentTimeMillis()
        // Three hours late is past the 7 200 000 ms limit Core.resume uses to record a miss;
        // thirty minutes late is within it, so that reminder rings.
        due("old", now - 3 * 3_600_000L)
        due("late", now - 30 * 60_000L)
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only "late" rings, so the first notice marks the end of the receiver's work.
        Kit.waitFor { nm.allNotifications.isNotEmpty() }
        val h = Kit.page("history").getJSONArray("data")
        assertEquals(1, h.length())
        assertEquals("old", h.getJSONObject(0).getString("reminderId"))
        assertEquals("missed", h.getJSONObject(0).getString("outcome"))
        assertFalse(row("late").isNull("_active"))
    }

    @Test fun zoneChangeKeepsFixedZoneInstantsAndMovesDeviceZoneOnes() {
        val was = TimeZone.getDefault()
        try {
            // The default zone is process-wide, so it is set here and restored in finally.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            Kit.confirmed(Kit.rem("fixed").put("tz", JSONObject().put("mode", "fixed").put("zone", "Europe/Berlin")))
            Kit.confirmed(Kit.rem("dev"))
            val berlin = seven(ZoneId.of("Europe/Berlin"))
            assertEquals(berlin, next("fixed"))
            assertEquals(seven(ZoneId.of("America/New_York")), next("dev"))
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            broadcast(Intent.ACTION_TIMEZONE_CHANGED)
            // Only the device-zone reminder moves to Tokyo's 07:00; the Berlin one keeps its
            // instant.
            Kit.waitFor { next("dev") == seven(ZoneId.of("Asia/Tokyo")) }
            assertEquals(berlin, next("fixed"))
        } finally {
            TimeZone.setDefault(was)
        }
    }

    @Test fun lockedBootSetsTheFallbackWhoseFiringRingsDirectAndSetsTheNextSlot() {
        Kit.confirmed(Kit.rem("d") { getJSONObject("sound").put("stage", JSONArray(listOf("crash", "crash", "buzzer", "buzzer"))) })
        val due = next("d")
        clearAlarms()
        // The user is reported as locked before the broadcast, and the alarm that results is the
        // fallback with DirectBoot.ACTION, not the DAILY one.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        Kit.waitFor { am.scheduledAlarms.isNotEmpty() }
        val a = am.scheduledAlarms.single()
        assertEquals(due, a.triggerAtMs)
        assertEquals(DirectBoot.ACTION, shadowOf(a.operation).savedIntent.action)
        am.fireAlarm(a)
        Kit.waitFor { am.scheduledAlarms.isNotEmpty() }
        // Firing the fallback sets the next slot: Cfg.offsetMs(1) puts it 300 000 ms after the
        // due.
        assertEquals(due + Cfg.offsetMs(1), am.scheduledAlarms.single().triggerAtMs)
        val ring = shadowOf(app).nextStartedService
        assertEquals(RingService::class.java.name, ring.component!!.className)
        assertTrue(ring.getBooleanExtra("direct", false))
        // The first stage sound, crash, reaches the ring service as adhd_crash_alarm.
        assertEquals("adhd_crash_alarm", ring.getStringExtra("sound"))
    }
}
