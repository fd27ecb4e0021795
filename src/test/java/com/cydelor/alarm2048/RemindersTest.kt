/*
 * Drives the reminders page through Kit.page messages and checks the replies against the alarms
 * held in Robolectric's AlarmManager shadow. A reminder is armed and scheduled only once it is
 * confirmed, saves are validated field by field, and after a reminder has rung its time is locked
 * for a while. Every test first grants notifications and exact alarms, so arming is not refused
 * for lack of permission.
 */
package com.cydelor.alarm2048

import android.Manifest
import android.app.AlarmManager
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

/** The reminders page: save, list, setEnabled, remove (history: AlarmTest, after an emergency stop). */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @Before fun allow() {
        shadowOf(Kit.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** The DAILY alarms set in AlarmManager for reminder [id]. */
    private fun daily(id: String) = shadowOf(Kit.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.dataString == PIds.due(id) }
    /**
     * Sends the reminder JSON in a save message and returns the whole reply, including any err and
     * field.
     */
    private fun saved(r: JSONObject) = Kit.page("save", "reminder" to r)
    /**
     * Reads only the first row, for tests where a single reminder is listed.
     */
    private fun row() = Kit.page("list").getJSONArray("data").getJSONObject(0)

    @Test fun saveArmsOnlyConfirmed_refusesBadField_locksTimeOfYoungAlarm() {
        val a = Kit.launch()
        // An unconfirmed save is stored but reported unarmed, with no next firing and no alarm
        // set.
        val u = saved(Kit.rem("u")).getJSONObject("data").getJSONObject("reminder")
        assertFalse(u.getBoolean("_armed")); assertTrue(u.isNull("_next")); assertTrue(daily("u").isEmpty())

        val c = Kit.confirmed(Kit.rem("c"))
        assertTrue(c.getBoolean("_armed"))
        // single() also proves that confirming sets exactly one DAILY alarm, at the instant the
        // reply reports as _next.
        val set = daily("c").single()
        assertEquals(c.getLong("_next"), set.triggerAtMs)
        assertEquals(Engine.ACTION_DAILY, shadowOf(set.operation).savedIntent.action)

        // A one-digit hour is refused with err invalid and the name of the offending field.
        val bad = saved(Kit.rem("b") { put("time", "7:30") })
        assertEquals(listOf("invalid", "time"), listOf(bad.getString("err"), bad.getString("field")))

        // reminder "c" rang a minute ago: its store's due moved back, Engine.arm re-set on resume, DAILY fired
        val p = Kit.app.getSharedPreferences("alarm2048v4", 0)
        val s = JSONObject(p.getString("store", null)!!)
        // Index 1 is reminder c, saved after u. Its st value is itself a JSON string, so it is
        // parsed, edited and serialised again.
        val e = s.getJSONArray("rem").getJSONObject(1)
        e.put("st", JSONObject(e.getString("st")).apply { getJSONObject("sched").put("due", Engine.now() - 60_000) }.toString())
        p.edit().putString("store", s.toString()).commit()
        // Pausing and resuming makes the app re-arm from the edited store, which puts c's alarm a
        // minute in the past before the broadcast fires it.
        a.pause().resume()
        Kit.app.sendBroadcast(shadowOf(daily("c").single().operation).savedIntent)
        // The firing is handled asynchronously, so the test polls until the session counts one
        // attempt.
        Kit.waitFor { Engine.load(Kit.app).find("c")!!.st.ses.attempts == 1 }
        val l = saved(Kit.rem("c") { put("time", "08:15") })
        assertEquals("locked", l.getString("err"))
        // The remaining lock must be positive and at most 480,000 ms, which is eight minutes.
        assertTrue(l.getLong("remainingMs") in 1..480_000)
    }

    @Test fun listSetEnabledRemove() {
        Kit.launch()
        Kit.confirmed(Kit.rem("a") { put("title", "Pills").put("time", "06:45") })
        val r = row()
        assertEquals(listOf("a", "Pills", "06:45", true), listOf(r.getString("id"), r.getString("title"), r.getString("time"), r.getBoolean("_armed")))

        // Disabling clears _next and cancels the alarm; enabling again schedules a fresh alarm at
        // the reported _next.
        assertTrue(Kit.page("setEnabled", "rid" to "a", "on" to false).getBoolean("ok"))
        assertTrue(!row().getBoolean("enabled") && row().isNull("_next") && daily("a").isEmpty())
        assertTrue(Kit.page("setEnabled", "rid" to "a", "on" to true).getBoolean("ok"))
        assertEquals(row().getLong("_next"), daily("a").single().triggerAtMs)

        // Removing the reminder drops it from the list and cancels its alarm.
        assertTrue(Kit.page("remove", "rid" to "a").getBoolean("ok"))
        assertEquals(0, Kit.page("list").getJSONArray("data").length())
        assertTrue(daily("a").isEmpty())
    }
}
