/*
 * Checks that the persisted state and store survive a trip through JSON unchanged, that older
 * state text is upgraded with defaults, that malformed input gives a fallback instead of an
 * exception, and that tokens keep only the newest one per occurrence. A single fully populated
 * fixture, `full`, drives both the State and the Store round trips.
 */
package com.cydelor.alarm2048

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class StoreTest {
    private val cfg = Config("adhd_crash_alarm", 2, true, true, true, true, "Pills")
    /**
     * Every section holds non-default values, so a field that toJson drops or fromJson misreads
     * breaks the equality. The occurrence's config is copied with task cleared, so a null inside a
     * nested config is covered too.
     */
    private val full = State(
        Schedule("r1", 6, 45, 4, 1000L, true, "weekly", cfg, 3, Confirmation(3, 77L, "sum"), false),
        Occurrence("occ-r1-1000", 1000L, 4, OccState.ACTIVE, 1001L, 0L, cfg.copy(task = null), true, "why"),
        Board("b1-r1-1000", """{"cells":[]}""", 12L, 3),
        AlertSession("occ-r1-1000", AlertState.ALERTING, 2, 3, 5L, 6L, 7, listOf(1002, 1003), 8L, 1, true),
        listOf(Delivery(1003, "occ-r1-1000", 9L, 2, "MAIN", "POSTED", 10L)),
        Free(null, 4L, 5),
    )

    @Test fun stateRoundTripsAndReadsOlderFormats() {
        assertEquals(full, State.fromJson(full.toJson()))
        assertEquals(State.EMPTY, State.fromJson(State.EMPTY.toJson()))
        // Version 1 text: a "del" block in place of the session and deliveries, an occurrence
        // state named SCHEDULED, and no config fields at all.
        val old = """{"v":1,"sched":{"id":"daily","h":7,"m":0,"rev":3,"due":1000,"armed":true},
            "occ":{"id":"occ-1000","due":1000,"rev":3,"state":"SCHEDULED","act":0,"done":0},
            "del":{"n":2,"last":5,"next":6,"gen":4,"posted":[1001,1002]},
            "free":{"snap":"s","score":1,"moves":2}}"""
        val s = State.fromJson(old)
        // Fields absent from the old text come back as Config.LEGACY, 0, a null confirmation and
        // true.
        assertEquals(Schedule("daily", 7, 0, 3, 1000L, true, "daily", Config.LEGACY, 0, null, true), s.sched)
        assertEquals(Occurrence("occ-1000", 1000L, 3, OccState.PENDING, 0L, 0L, Config.LEGACY, false, ""), s.occ)
        // The session is rebuilt from the old "del" block (n 2, last 5, next 6, gen 4, posted
        // ids), takes its occId from the occurrence, and is READY because that occurrence was
        // SCHEDULED.
        assertEquals(AlertSession("occ-1000", AlertState.READY, 0, 2, 5L, 6L, 4, listOf(1001, 1002), 0L, -1, false), s.ses)
        assertEquals(emptyList<Delivery>() to Free("s", 1L, 2), s.deliveries to s.free)
        // An ACTIVE old occurrence maps to an ALERTING session instead.
        assertEquals(AlertState.ALERTING, State.fromJson(old.replace("SCHEDULED", "ACTIVE")).ses.state)
        assertEquals("", State.fromJson(old.replace(Regex("\"occ\":\\{[^}]*\\},"), "")).ses.occId)
        // Malformed text of any kind reads as EMPTY.
        for (bad in listOf(null, "", "{", "[]", old.replace("\"del\"", "\"x\""), old.replace("SCHEDULED", "LOST"),
                full.toJson().replace("\"fu\":true", "\"fu\":\"maybe\""), full.toJson().replace("\"free\"", "\"x\"")))
            // assertSame requires the shared EMPTY instance, not merely an equal value.
            assertSame(bad, State.EMPTY, State.fromJson(bad))
    }

    @Test fun storeRoundTripsAndRejectsMalformed() {
        val def = Rem.defaults("r1")
        val store = Store.EMPTY.copy(entries = listOf(Entry(3, def, Rem.copy(def), null, full, 99L)), nextSlot = 4,
            free = Free("f", 2L, 1), history = listOf(JSONObject().put("occId", "o")), diag = JSONObject().put("sound", "ok"))
        val text = store.toJson()
        val back = Store.fromJson(text)!!
        // Comparing text also covers history and diag, which are JSONObjects and would compare by
        // identity.
        assertEquals(text, back.toJson())
        assertEquals(full, back.entries[0].st)
        assertNull(back.entries[0].occDef)
        assertEquals(99L, back.entries[0].snoozeUntil)
        // A missing diag reads as an empty object instead of rejecting the store.
        assertEquals("{}", Store.fromJson(JSONObject(text).apply { remove("diag") }.toString())!!.diag.toString())
        // Unlike State.fromJson, a bad store reads as null; a missing prefs key or a non-numeric
        // slot is enough.
        for (bad in listOf(null, "", "nope", JSONObject(text).apply { remove("prefs") }.toString(),
                text.replace("\"slot\":4", "\"slot\":\"four\"")))
            assertNull(bad, Store.fromJson(bad))
    }

    /**
     * A token is valid only for the exact occurrence and board it was issued with. Issuing again
     * for the same occurrence revokes the older token, while other occurrences keep theirs. The
     * null/null pair behaves as one more key of its own.
     */
    @Test fun tokensRevokeOlderOnesForTheSameOccurrence() {
        val t = Tokens()
        val a = t.issue("o1", "b1")
        assertTrue(a.matches(Regex("[0-9a-f]{32}")))
        assertTrue(t.valid(a, "o1", "b1"))
        assertFalse(t.valid(a, "o1", "b2"))
        val b = t.issue("o1", "b2")
        assertFalse(t.valid(a, "o1", "b1"))
        val c = t.issue("o2", "b1")
        val f = t.issue(null, null)
        assertTrue(t.valid(b, "o1", "b2") && t.valid(c, "o2", "b1") && t.valid(f, null, null))
        assertFalse(t.valid(f, "o1", "b2"))
        val f2 = t.issue(null, null)
        assertFalse(t.valid(f, null, null))
        assertTrue(t.valid(f2, null, null) && t.valid(b, "o1", "b2"))
        assertFalse(t.valid(null, null, null))
    }
}
