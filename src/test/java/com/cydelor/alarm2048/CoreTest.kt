/*
 * Plain JUnit tests of the reminder core, with no Android runtime. They cover Cfg's slot and
 * offset tables, Core's edit, turn-off, repeat, daily and resume steps, leader choice,
 * Arbiter.mayRing, and Settle's history and rescheduling. Each test builds State values from the
 * sched, occ and st helpers and calls one function with an explicit now and the UTC zone. It then
 * compares the returned value, so no clock or storage is involved.
 */
package com.cydelor.alarm2048

import java.time.Instant
import java.time.ZoneOffset.UTC
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class CoreTest {
    /**
     * t0 is 07:00 UTC, the same wall time as sched's 7:00 under UTC, so a due of t0 matches the
     * schedule exactly.
     */
    private val t0 = Instant.parse("2025-01-01T07:00:00Z").toEpochMilli()
    private val day = 86_400_000L
    private val esc = Config("adhd_air_horn", 3, true, false, false, false, null)
    /**
     * These are the same settings with follow-ups off; the tests show such an occurrence gets one
     * notice, no nine-minute lock and stage 1.
     */
    private val quiet = esc.copy(followUps = false)
    private fun sched(due: Long = t0) = Schedule("r1", 7, 0, 1, due, true, "daily", esc, 1, Confirmation(1, 1, "s"))
    /**
     * The id comes from Cfg.occId and reads occ-r1-<due>, as onDaily's result shows.
     */
    private fun occ(due: Long = t0, cfg: Config = esc) =
        Occurrence(Cfg.occId("r1", due), due, 1, OccState.ACTIVE, due, 0, cfg, false, "")
    /**
     * The session is tied to the occurrence's id, or to an empty id when there is no occurrence.
     */
    private fun st(o: Occurrence? = occ()) =
        State.EMPTY.copy(sched = sched(), occ = o, ses = State.NO_SESSION.copy(occId = o?.id ?: ""))

    @Test fun slotsAndOffsets() {
        // The offsets are 0, 5, 8, 9, 9.5 and 10 minutes after the due.
        assertEquals(listOf(0L, 300_000L, 480_000L, 540_000L, 570_000L, 600_000L), (0..5).map(Cfg::offsetMs))
        val at = listOf(-5L, 299_999L, 300_000L, 500_000L, 540_000L, 569_999L, 570_000L, 600_000L)
        // Each slot starts at its offset, inclusive: 299 999 is slot 0, 300 000 slot 1, 569 999
        // slot 3 and 570 000 slot 4. A negative time clamps to slot 0, and slot 5 maps to stage 3.
        assertEquals(listOf(0, 0, 1, 2, 3, 3, 4, 5), at.map(Cfg::slotAt))
        assertEquals(3, Cfg.stageOf(Cfg.slotAt(600_000L)))
    }

    @Test fun nineMinuteLocksGuardTimeChangeAndTurnOff() {
        val s = st()
        val moved = Draft(8, 0, esc)
        // At 240 000 ms into the occurrence, a time change is locked for the 300 000 ms left until
        // 540 000, whether or not a confirmation is given.
        assertEquals(Applied.Locked(300_000), Core.apply(s, moved, 1L, t0 + 240_000, UTC))
        assertEquals(Applied.Locked(300_000), Core.apply(s, moved, null, t0 + 240_000, UTC)) // lock before confirm
        // From 540 000 the lock is over, but a time change still needs a confirmation value.
        assertSame(Applied.NeedsConfirm, Core.apply(s, moved, null, t0 + 540_000, UTC))
        val ok = Core.apply(s, moved, 1L, t0 + 540_000, UTC) as Applied.Ok
        assertEquals(OccState.CANCELLED to "TIME_CHANGED", ok.state.occ!!.state to ok.state.occ!!.reason)
        // The edit raises rev to 2. The next due becomes 08:00 the same day, one hour after t0,
        // because that time is still ahead of now.
        assertEquals(2 to (t0 + 3_600_000), ok.state.sched!!.rev to ok.state.sched!!.nextDue)
        // Same time, other sound: no lock and the occurrence keeps running.
        val same = Core.apply(s, Draft(7, 0, esc.copy(sound = "adhd_crash_alarm")), 1L, t0 + 60_000, UTC) as Applied.Ok
        assertEquals(OccState.ACTIVE, same.state.occ!!.state)
        // A missing or unknown sound is refused as BadSound.
        assertSame(Applied.BadSound, Core.apply(s, Draft(7, 0, esc.copy(sound = null)), 1L, t0, UTC))
        assertSame(Applied.BadSound, Core.apply(s, Draft(7, 0, esc.copy(sound = "gong")), 1L, t0, UTC))
        assertEquals(Off.Locked(300_000), Core.turnOff(s, t0 + 240_000))
        // Turning off unlocks at due + 540 000; with follow-ups off there is no lock, which is
        // shown as 0.
        assertEquals(t0 + 540_000, Core.offUnlockAt(s))
        val off = (Core.turnOff(s, t0 + 540_000) as Off.Ok).state
        assertEquals(false to 2, off.sched!!.enabled to off.sched!!.rev)
        assertEquals("SETTINGS_OFF", off.occ!!.reason)
        val q = st(occ(cfg = quiet))
        assertTrue(Core.turnOff(q, t0 + 1) is Off.Ok)
        assertEquals(0L, Core.offUnlockAt(q))
        assertTrue(Core.apply(q, moved, 1L, t0 + 1, UTC) is Applied.Ok)
        assertSame(Off.NoReminder, Core.turnOff(State.EMPTY, t0))
    }

    @Test fun onRepeatPostsPerSlotAndOnceWhenNotEscalating() {
        val q = st(occ(cfg = quiet))
        val p = Core.onRepeat(q, q.occ!!.id, 0, t0)!!
        // With follow-ups off, the first call posts 1001, plans no further repeat (nextAt 0) and
        // rings for 20 000 ms; a later call returns null.
        assertEquals(Triple(1001, 0L, 20_000L), Triple(p.notifId, p.nextAt, p.ringMs))
        assertNull(Core.onRepeat(p.state, q.occ!!.id, 0, t0 + 600_000)) // one notice only
        val s = st()
        val id = s.occ!!.id
        // A generation other than the session's is ignored.
        assertNull(Core.onRepeat(s, id, 7, t0)) // wrong generation
        val p1 = Core.onRepeat(s, id, 0, t0, ring = false)!!
        // ring = false gives ringMs 0, and the next repeat is planned at slot 1's offset, t0 + 300
        // 000.
        assertEquals(Triple(1001, t0 + 300_000, 0L), Triple(p1.notifId, p1.nextAt, p1.ringMs))
        val same = Core.onRepeat(p1.state, id, 0, t0 + 100_000)!!
        assertFalse(same.post)
        // A call within the same slot posts nothing and returns the very same State instance.
        assertSame(p1.state, same.state)
        val p2 = Core.onRepeat(p1.state, id, 0, t0 + 300_000)!!
        // At 300 000 the ladder moves to slot 1: notice 1002, stage 1, and the next repeat at 480
        // 000.
        assertEquals(Triple(1002, 1, t0 + 480_000), Triple(p2.notifId, p2.stage, p2.nextAt))
    }

    @Test fun onDailyRejectsStaleRevAndWrongDue() {
        val s = State.EMPTY.copy(sched = sched())
        // rev 0 is stale against the schedule's rev 1, and due t0 + 1 does not match the stored
        // due, so both calls return null.
        assertNull(Core.onDaily(s, 0, t0, t0, UTC))
        assertNull(Core.onDaily(s, 1, t0 + 1, t0, UTC))
        assertNull(Core.onDaily(s.copy(sched = sched().copy(enabled = false)), 1, t0, t0, UTC))
        val d = Core.onDaily(s, 1, t0, t0 - 5, UTC)!! // an early call still moves a full day on
        assertEquals(OccState.ACTIVE to "occ-r1-$t0", d.occ!!.state to d.occ!!.id)
        // nextDue moves a full day on from the due, not from now, and the session generation
        // becomes 1.
        assertEquals(t0 + day to 1, d.sched!!.nextDue to d.ses.generation)
        val d2 = Core.onDaily(d, 1, t0 + day, t0 + day, UTC)!! // one is live: only nextDue moves
        assertEquals(d.occ, d2.occ)
        assertEquals(t0 + 2 * day, d2.sched!!.nextDue)
    }

    @Test fun resumeMissedOrActiveByLateness() {
        val s = State.EMPTY.copy(sched = sched())
        // 7 200 001 ms late is one past the two-hour limit, so the occurrence is recorded as
        // MISSED_WHILE_OFF and rev rises to 2. At exactly 7 200 000 the occurrence still starts
        // ACTIVE, with the session READY and no slot yet.
        val late = Core.resume(s, t0 + 7_200_001, UTC)
        assertEquals(OccState.MISSED to "MISSED_WHILE_OFF", late.occ!!.state to late.occ!!.reason)
        assertEquals(Triple(t0, t0 + day, 2), Triple(late.occ!!.due, late.sched!!.nextDue, late.sched!!.rev))
        val soon = Core.resume(s, t0 + 7_200_000, UTC)
        assertEquals(OccState.ACTIVE to t0, soon.occ!!.state to soon.occ!!.due)
        assertEquals(AlertState.READY to -1, soon.ses.state to soon.ses.slot)
        assertEquals(t0 + day, soon.sched!!.nextDue)
        assertNull(Core.resume(s, t0 - 1, UTC).occ) // not yet due
    }

    @Test fun leaderIsHighestStageThenEarliestDue() {
        val a = occ(t0)
        val b = occ(t0 + 60_000)
        val q = occ(t0 - 600_000, quiet)
        val now = t0 + 300_000
        assertEquals(a, Core.leader(listOf(b, null, q, a), now))
        assertEquals(q, Core.leader(listOf(b, q), now))
        // A completed occurrence is not a candidate, so the leader is null.
        assertNull(Core.leader(listOf(a.copy(state = OccState.COMPLETED)), now))
        assertEquals(1, Core.appStage(listOf(b, q, a), now))
        // mayRing is true for matching ids with equal times. It is false when the third argument
        // is later than the fourth, when the ids differ or when the first id is null.
        assertTrue(Arbiter.mayRing(a.id, a.id, now, now))
        assertFalse(Arbiter.mayRing(a.id, a.id, now + 1, now))
        assertFalse(Arbiter.mayRing(b.id, a.id, 0, now))
        assertFalse(Arbiter.mayRing(null, a.id, 0, now))
    }

    @Test fun settleEndedLogsOnlyAFreshEnd() {
        val s = st()
        val done = Core.checkIn(s, s.occ!!.id, t0 + 500_000)
        // A check-in at 500 000 is slot 2, so it is logged as stage 3 with outcome checkin.
        val h = Settle.ended("r1", s, done, t0 + 500_000)!!
        assertEquals("""{"occId":"occ-r1-$t0","reminderId":"r1","dueAt":$t0,"endedAt":${t0 + 500_000},"outcome":"checkin","stage":3}""", h.toString())
        // Comparing a state with itself, whether ended or not, gives no entry, so an end is logged
        // once.
        assertNull(Settle.ended("r1", done, done, t0 + 600_000))
        assertNull(Settle.ended("r1", s, s, t0))
        val missed = Core.resume(State.EMPTY.copy(sched = sched()), t0 + day, UTC)
        assertEquals("missed", Settle.ended("r1", State.EMPTY, missed, t0 + day)!!.getString("outcome"))
        val q = st(occ(cfg = quiet))
        // With follow-ups off, the emergency end is logged at stage 1.
        assertEquals(1, Settle.ended("r1", q, Core.emergency(q, q.occ!!.id), t0 + 600_000)!!.getInt("stage"))
    }

    @Test fun rescheduleCountsFromTheRingingDue() {
        val live = Rem.defaults("r1")
        live.getJSONObject("recur").put("skipNext", true)
        val e = Entry(1, Rem.copy(live), live, null, st())
        // Active due t0: t0 + 1 day is consumed by skipNext, so t0 + 2 days.
        val r = Settle.reschedule(e, t0 - 3_600_000, UTC)
        assertEquals(t0 + 2 * day, r.st.sched!!.nextDue)
        // The consumed day is recorded in def's skip list, and skipNext is cleared on the returned
        // live copy while the caller's live object keeps it.
        assertEquals("""["2025-01-02"]""", r.def.getJSONObject("recur").getJSONArray("skip").toString())
        assertFalse(r.live!!.getJSONObject("recur").getBoolean("skipNext"))
        assertTrue(live.getJSONObject("recur").getBoolean("skipNext"))
        // With no occurrence, counting starts from now, an hour before t0. The next slot, t0, is
        // the one skipped, which gives t0 + 1 day.
        assertEquals(t0 + day, Settle.reschedule(e.copy(st = st(null)), t0 - 3_600_000, UTC).st.sched!!.nextDue)
        live.getJSONObject("recur").put("kind", "once").put("date", "2020-01-01")
        val none = Settle.reschedule(e.copy(live = live), t0, UTC)
        // A one-off date that has already passed leaves nextDue at 0.
        assertEquals(0L to "once", none.st.sched!!.nextDue to none.st.sched!!.recur)
        val bare = e.copy(live = null)
        // With no live definition, the same Entry instance is returned.
        assertSame(bare, Settle.reschedule(bare, t0, UTC))
    }
}
