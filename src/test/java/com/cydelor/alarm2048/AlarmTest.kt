/*
 * Robolectric tests that take one reminder from its due alarm to its end. open() saves reminder
 * "a" as confirmed and moves its stored due into the past. It then pauses and resumes the activity
 * so Engine sets the DAILY alarm again, and fires that alarm's saved intent at AlarmReceiver.
 * send() blocks until the receiver's pending result has finished, so state, notices and
 * RingService starts are settled before any assertion. The tests then send page messages through
 * Kit.page, echoing occId, boardId and token from a context reply. They check the replies, the
 * shadow NotificationManager and the services that were started or stopped.
 */
package com.cydelor.alarm2048

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBroadcastPendingResult

/** The alarm jobs: AlarmReceiver broadcasts, then the alarm page's messages. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    /**
     * These are getters rather than stored values, so each use fetches the shadow for the
     * application of the running test.
     */
    private val am get() = shadowOf(Kit.app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(Kit.app.getSystemService(NotificationManager::class.java))

    /**
     * Runs before each test so that notices can be posted and exact alarms are permitted in the
     * shadowed services the tests read.
     */
    @Before fun allow() {
        shadowOf(Kit.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Edits the stored State of the one reminder. */
    private fun st(f: (JSONObject) -> Unit) = Kit.state("a", f)

    /** Sends [i] as Android would and waits until the receiver's background work has finished. */
    private fun send(i: Intent) {
        // Idling the main looper delivers the broadcast, so onReceive has run before the receiver
        // is looked up.
        Kit.app.sendBroadcast(i); Kit.idle()
        // Takes the first registered AlarmReceiver instance; first() throws if none is registered.
        val r = shadowOf(Kit.app).registeredReceivers.first { it.broadcastReceiver is AlarmReceiver }.broadcastReceiver
        // Blocks for up to 10 seconds until that receiver's pending result is finished. A timeout
        // exception fails the test instead of letting the assertions race the background work.
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(r).originalPendingResult).future.get(10, TimeUnit.SECONDS)
    }

    /** Fires the alarm Engine set for [uri], with the extras it put there. */
    private fun fire(uri: String) = send(shadowOf(am.scheduledAlarms
        .first { shadowOf(it.operation).savedIntent.dataString == uri }.operation).savedIntent)

    /** Confirmed reminder "a", due [ago] ms ago (Engine.arm re-sets it on resume); its DAILY alarm fires. */
    private fun open(ago: Long = 1_000, edit: JSONObject.() -> Unit = {}): String {
        val a = Kit.launch()
        Kit.confirmed(Kit.rem("a") { put("title", "Pills"); edit() })
        // Moves sched.due back by ago ms (default 1 000), so the occurrence made by the DAILY
        // alarm starts that far into its ladder; stageAndSnapshotShowTheLadder uses 490 000 for a
        // stage-3 start.
        st { it.getJSONObject("sched").put("due", Engine.now() - ago) }
        // Resuming makes Engine arm again from the edited due, which puts into the shadow
        // AlarmManager the DAILY alarm that fire() looks for.
        a.pause().resume()
        fire(PIds.due("a"))
        // A context reply with no occId still lists the live alarms; the first one carries the id
        // of the occurrence just started.
        return ctx(null).getJSONArray("alarms").getJSONObject(0).getString("occId")
    }

    private fun ctx(occ: String?) = Kit.page("context", "occId" to occ).getJSONObject("ctx")
    /**
     * occId, boardId and token are copied from an alarm object of a context reply, so passing an
     * object from an older reply is how a test sends outdated values.
     */
    private fun on(type: String, a: JSONObject, vararg kv: Pair<String, Any?>) = Kit.page(type, "occId" to a.getString("occId"),
        "boardId" to a.getString("boardId"), "token" to a.getString("token"), *kv)
    /**
     * An end counts only when the reply is ok and its context lists no alarm.
     */
    private fun ended(r: JSONObject) = r.getBoolean("ok") && r.getJSONObject("ctx").getJSONArray("alarms").length() == 0
    private fun board(cells: List<Int>) = JSONObject().put("schema", "goon-tier-v1").put("cells", JSONArray(cells)).toString()
    /**
     * Returns the most recent start of RingService; last() throws if the service was never
     * started.
     */
    private fun ringing(): Intent = shadowOf(Kit.app).allStartedServices.last { it.component!!.className == RingService::class.java.name }
    /** Runs the ring service as Android would start it (speech first, so no media file is opened). */
    private fun ring() = Robolectric.buildService(RingService::class.java, ringing()).create().startCommand(0, 1)
    /**
     * Takes the next recorded stopService intent off the shadow's list, so each call sees a
     * different stop; returns null when none is left.
     */
    private fun stopped() = shadowOf(Kit.app).nextStoppedService?.component?.className
    /**
     * Notice ids come from PIds.nid over a notifId; rung one is 1001, and each later slot adds
     * one.
     */
    private fun note(n: Int): Notification? = nm.getNotification(PIds.nid(1, n))

    @Test fun dailyPostsRungOneAndRings_repeatsEscalate_dismissedDropsId() {
        val occ = open()
        assertEquals(occ, ringing().getStringExtra("occ"))
        assertEquals(1, ctx(occ).getJSONArray("alarms").getJSONObject(0).getInt("stage"))
        assertEquals("Reminder: “Pills”.", note(1001)!!.extras.getString(Notification.EXTRA_TEXT))
        // With CoreTest's offsets of 0, 300 000, 480 000 and 540 000 ms, 310 000 falls in slot 1
        // (notice 1002), 490 000 in slot 2 (1003) and 545 000 in slot 3 (1004). The occurrence's
        // own due is moved here, not the schedule's.
        for (ago in longArrayOf(310_000, 490_000, 545_000)) {
            st { it.getJSONObject("occ").put("due", Engine.now() - ago) }
            fire(PIds.repeat("a", occ))
        }
        assertEquals(listOf("Still waiting:", "Did you forget about", "Still pending:"),
            (1002..1004).map { note(it)!!.extras.getString(Notification.EXTRA_TEXT)!!.substringBefore(" “") })
        // Rung one's notice 1001 is no longer active once the later rungs have been posted.
        assertEquals(setOf(PIds.nid(1, 1002), PIds.nid(1, 1003), PIds.nid(1, 1004), 999), nm.activeNotifications.map { it.id }.toSet())
        assertNull(note(1003)!!.actions)
        assertEquals(listOf("Play 2048", "Reminder settings"), note(1004)!!.actions.map { it.title.toString() })
        // Delivers the notice's delete intent as swiping it away would; afterwards only 1002 and
        // 1003 remain in the session's posted list.
        send(shadowOf(note(1004)!!.deleteIntent).savedIntent)
        assertEquals(listOf(1002, 1003), Engine.load(Kit.app).find("a")!!.st.ses.posted)
    }

    @Test fun contextAckPersistSolved() {
        val occ = open { put("speak", "title") }; val svc = ring()
        svc.withIntent(Intent(ringing()).putExtra("gen", -1)).startCommand(0, 2)   // a stale start leaves the ring alone
        assertTrue(RingService.owner?.occ == occ && !shadowOf(svc.get()).isStoppedBySelf)
        // old comes from an earlier context read than a, and only a's values are accepted below,
        // so a newer context read makes an older one stale.
        val old = ctx(occ).getJSONObject("alarm")
        var c = ctx(occ)
        var a = c.getJSONObject("alarm")
        // A fresh alarm round has a 32-character token and no saved board yet.
        assertEquals(occ, a.getString("occId")); assertTrue(a.getString("token").length == 32 && a.isNull("snapshot"))
        assertTrue(on("ack", a).getBoolean("ok"))
        // Ack stops the ring service.
        assertEquals(RingService::class.java.name, stopped())
        val plain = board(listOf(2) + List(15) { 0 })
        assertEquals("stale", on("persist", old, "snapshot" to plain).getString("err"))
        assertTrue(on("persist", a, "snapshot" to plain, "score" to 4, "moves" to 1).getBoolean("ok"))
        // The free board has its own token and is stored apart from the alarm board, as the next
        // two asserts show.
        assertTrue(Kit.page("persist", "token" to c.getJSONObject("free").getString("token"), "snapshot" to board(List(16) { 0 })).getBoolean("ok"))
        c = ctx(occ); a = c.getJSONObject("alarm")
        assertEquals(plain, a.getString("snapshot")); assertEquals(board(List(16) { 0 }), c.getJSONObject("free").getString("snapshot"))
        // A solved claim is checked against the stored board. With only a 2 on the board, tier 12
        // is rejected; after a board holding 12 is persisted, the same claim ends the occurrence.
        assertEquals("rejected", on("solved", a, "value" to 2048, "tier" to 12).getString("err"))
        on("persist", a, "snapshot" to board(listOf(12) + List(15) { 0 }))
        assertTrue(ended(on("solved", a, "value" to 2048, "tier" to 12)))
    }

    @Test fun lostEndsOnFullBoardWithoutMerges() {
        val a = ctx(open()).getJSONObject("alarm")
        // Cell i sits at row i/4 and column i%4. Putting a 2 where row plus column is even and a 3
        // elsewhere leaves no empty cell and no equal neighbours, so "lost" is accepted.
        on("persist", a, "snapshot" to board(List(16) { if ((it / 4 + it % 4) % 2 == 0) 2 else 3 }))
        assertTrue(ended(on("lost", a)))
    }

    @Test fun gameDoneMathTaskWins() {
        val a = ctx(open { getJSONObject("challenge").put("extra", "math") }).getJSONObject("alarm")
        // The math round wins because 6 × 7 equals 42; the round id is the board id followed by
        // ":1".
        assertTrue(ended(on("gameDone", a, "gameId" to "math", "rulesVersion" to 1, "outcome" to "won",
            "roundId" to a.getString("boardId") + ":1", "finalState" to JSONObject("""{"a":6,"b":7,"answer":42}"""))))
    }

    @Test fun snoozeStopsRingUntilLater() {
        val occ = open { put("snooze", 300).put("speak", "title") }; ring()
        val until = Kit.page("snooze", "occId" to occ).getJSONObject("data").getLong("until")
        // The snooze lasts 300 s, so until lies 300 000 ms after the call; the lower bound allows
        // for time spent in the test.
        assertTrue(until - Engine.now() in 290_000..300_000)
        assertEquals(RingService::class.java.name, stopped())
    }

    @Test fun emergencyNeedsHoldThenEndsAndHistoryShowsIt() {
        val occ = open()
        // A hold of 2 499 ms is refused with "hold" and 2 500 ms is accepted, so 2 500 is the
        // shortest hold that ends the occurrence.
        assertEquals("hold", Kit.page("emergency", "occId" to occ, "heldMs" to 2499).getString("err"))
        assertTrue(ended(Kit.page("emergency", "occId" to occ, "heldMs" to 2500)))
        // Ending by emergency clears every notice.
        assertEquals(0, nm.activeNotifications.size)
        val h = Kit.page("history").getJSONArray("data").getJSONObject(0)
        assertEquals(listOf(occ, "a", "emergency"), listOf(h.getString("occId"), h.getString("reminderId"), h.getString("outcome")))
    }

    @Test fun stageAndSnapshotShowTheLadder() {
        // A due 490 000 ms ago is slot 2 on the ladder, which is reported as stage 3. unlockAt is
        // at most 50 000 ms ahead: CoreTest's 540 000 ms lock point minus the 490 000 already
        // passed.
        val occ = open(490_000)
        val s = Kit.page("stage").getJSONObject("ctx")
        assertEquals(listOf(3, 1), listOf(s.getInt("stage"), s.getInt("active")))
        assertTrue(s.getLong("unlockAt") - Engine.now() in 1..50_000)
        val p = Kit.page("snapshot").getJSONObject("data")
        assertEquals(listOf(occ, "a", 3, "furious"), listOf(p.getString("occId"), p.getString("reminderId"), p.getInt("stage"), p.getString("emotion")))
    }
}
