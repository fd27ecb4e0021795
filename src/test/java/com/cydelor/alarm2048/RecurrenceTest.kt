/*
 * Checks Recurrence.next, which takes a recurrence record, a wall-clock time string, a zone and an
 * epoch instant, and returns either null or the next firing strictly after that instant together
 * with an updated record. It also checks Recurrence.zoneOf, which picks a zone from a tz record
 * and falls back to a given one. Expectations are whole UTC instants, so zone and DST handling are
 * checked exactly.
 */
package com.cydelor.alarm2048

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset.UTC
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class RecurrenceTest {
    /**
     * Parses an ISO-8601 instant with a trailing Z into epoch milliseconds, so every expectation
     * is written in UTC.
     */
    private fun at(s: String) = Instant.parse(s).toEpochMilli()
    /**
     * Defaults to UTC and 07:00 so most cases read as plain dates; the safe call turns a null
     * result from next into null here.
     */
    private fun next(r: String, after: String, zone: ZoneId = UTC, time: String = "07:00") =
        Recurrence.next(JSONObject(r), time, zone, at(after))?.epoch

    /**
     * A once with a past or null date, the unknown kind yearly, an unparsable interval start and
     * the time 25:00 all give null rather than throwing.
     */
    @Test fun eachKindFindsItsNextFiring() {
        val wed = "2025-01-01T08:00:00Z" // a Wednesday, after 07:00
        assertEquals(at("2025-01-01T07:00:00Z"), next("""{"kind":"daily"}""", "2025-01-01T06:59:59Z"))
        assertEquals(at("2025-01-02T07:00:00Z"), next("""{"kind":"daily"}""", "2025-01-01T07:00:00Z")) // strictly after
        assertEquals(at("2025-03-01T07:00:00Z"), next("""{"kind":"once","date":"2025-03-01"}""", wed))
        assertNull(next("""{"kind":"once","date":"2024-12-31"}""", wed))
        assertNull(next("""{"kind":"once","date":null}""", wed))
        // The list is unsorted and holds a past date; the earliest date still ahead, 2025-01-20,
        // is chosen.
        assertEquals(at("2025-01-20T07:00:00Z"), next("""{"kind":"dates","dates":["2024-12-25","2025-02-10","2025-01-20"]}""", wed))
        assertEquals(at("2025-01-05T07:00:00Z"), next("""{"kind":"weekly","days":[0]}""", wed)) // 0 = Sunday
        assertEquals(at("2025-01-08T07:00:00Z"), next("""{"kind":"weekly","days":[3]}""", wed))
        // Counting from 2024-12-31 in steps of 3 days gives Jan 3 as the first day after Wednesday
        // 08:00.
        assertEquals(at("2025-01-03T07:00:00Z"), next("""{"kind":"interval","start":"2024-12-31","every":3}""", wed))
        // With every 0 and a future start, the start date itself is returned.
        assertEquals(at("2025-01-10T07:00:00Z"), next("""{"kind":"interval","start":"2025-01-10","every":0}""", wed))
        assertNull(next("""{"kind":"interval","start":"soon","every":1}""", wed))
        assertNull(next("""{"kind":"yearly"}""", wed))
        assertNull(next("""{"kind":"daily"}""", wed, time = "25:00"))
    }

    /**
     * Both the dated skip list and skipNext apply. The returned record clears skipNext, appends
     * the date it consumed and drops the stale 2020 entry; the input object is left as it was.
     */
    @Test fun skipAndSkipNextAreConsumedAndKept() {
        val r = JSONObject("""{"kind":"daily","skip":["2025-01-02","2020-01-01"],"skipNext":true}""")
        val n = Recurrence.next(r, "07:00", UTC, at("2025-01-01T08:00:00Z"))!!
        // Jan 2 is skipped, Jan 3 is eaten by skipNext.
        assertEquals(at("2025-01-04T07:00:00Z"), n.epoch)
        assertFalse(n.recur.getBoolean("skipNext"))
        assertEquals("""["2025-01-02","2025-01-03"]""", n.recur.getJSONArray("skip").toString())
        assertTrue(r.getBoolean("skipNext")) // the caller's record is untouched
        // Passing the returned record and epoch back in yields the following day, so callers must
        // store the updated record before the next call.
        assertEquals(at("2025-01-05T07:00:00Z"), Recurrence.next(n.recur, "07:00", UTC, n.epoch)!!.epoch)
    }

    @Test fun zonesDstGapAndFixedZone() {
        val berlin = ZoneId.of("Europe/Berlin")
        // 2025-03-30 02:30 does not exist in Berlin: it fires at 03:30 CEST.
        assertEquals(at("2025-03-30T01:30:00Z"), next("""{"kind":"daily"}""", "2025-03-29T12:00:00Z", berlin, "02:30"))
        // The day after the gap fires normally, at 02:30 CEST (00:30Z).
        assertEquals(at("2025-03-31T00:30:00Z"), next("""{"kind":"daily"}""", "2025-03-30T01:30:00Z", berlin, "02:30"))
        // 2025-10-26 02:30 happens twice: the earlier offset (+02:00) wins.
        assertEquals(at("2025-10-26T00:30:00Z"), next("""{"kind":"daily"}""", "2025-10-25T12:00:00Z", berlin, "02:30"))
        // zoneOf uses the record's zone only when mode is fixed and the id parses. An unknown id,
        // a null zone, device mode or a null record all fall back to the given zone.
        val tokyo = Recurrence.zoneOf(JSONObject("""{"mode":"fixed","zone":"Asia/Tokyo"}"""), berlin)
        assertEquals(ZoneId.of("Asia/Tokyo"), tokyo)
        // Tokyo is UTC+9, so 07:00 local on Jan 2 is 22:00Z on Jan 1.
        assertEquals(at("2025-01-01T22:00:00Z"), next("""{"kind":"daily"}""", "2025-01-01T00:00:00Z", tokyo))
        assertEquals(berlin, Recurrence.zoneOf(JSONObject("""{"mode":"fixed","zone":"Mars/Base"}"""), berlin))
        assertEquals(berlin, Recurrence.zoneOf(JSONObject("""{"mode":"fixed","zone":null}"""), berlin))
        assertEquals(berlin, Recurrence.zoneOf(JSONObject("""{"mode":"device","zone":"Asia/Tokyo"}"""), berlin))
        assertEquals(berlin, Recurrence.zoneOf(null, berlin))
    }
}
