package com.cydelor.alarm2048

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/// Pure, I/O-free recurrence evaluation.
//
/// recurType: "once" | "daily" | "dates" | "weekly" | "interval".
// recurPayload (per type):
//   daily    {}
//   once     { date: "YYYY-MM-DD" }
//   dates    { dates: ["YYYY-MM-DD"…] }
//   weekly   { days: [0..6] }            // 0=Sun … 6=Sat
//   interval { start: "YYYY-MM-DD", every: ≥1 }
/// Alarm-level (orthogonal): { skip: [date…], skipNext: bool }
//
/// Zone selection:
//   fixed  → fire at wall time W in the pinned IANA zone.
//   other  → fire at wall time W in the device ZoneId passed by the caller.
object Recurrence {
    data class Next(val epoch: Long, val recur: JSONObject)

    /**
     * At most HORIZON_DAYS + 1 consecutive dates are scanned; a rule with no firing in that span
     * yields null.
     */
    private const val HORIZON_DAYS = 3700

    /**
     * A fixed zone with a missing or invalid id falls back to the device zone instead of failing.
     */
    fun zoneOf(tz: JSONObject?, device: ZoneId = ZoneId.systemDefault()): ZoneId =
        if (tz?.optString("mode") == "fixed") runCatching { ZoneId.of(tz.optString("zone")) }.getOrElse { device }
        else device

    private fun strs(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }

    private fun matches(r: JSONObject, date: LocalDate): Boolean = when (r.optString("kind", "daily")) {
        "daily" -> true
        "once" -> !r.isNull("date") && date.toString() == r.optString("date")
        "dates" -> strs(r.optJSONArray("dates")).contains(date.toString())
        "weekly" -> { val a = r.optJSONArray("days"); a != null && (0 until a.length()).any { a.optInt(it, -1) == date.dayOfWeek.value % 7 } }
        "interval" -> {
            val s = runCatching { LocalDate.parse(r.optString("start")) }.getOrNull()
            // An every of zero or less is treated as 1; with every = 3, start, start + 3 and start
            // + 6 days match.
            val every = r.optInt("every", 1).coerceAtLeast(1)
            s != null && !date.isBefore(s) && (ChronoUnit.DAYS.between(s, date) % every == 0L)
        }
        else -> false
    }

    /** Nearest firing instant strictly after `after`, consuming skipNext/skip. Null if none/invalid. */
    fun next(recur: JSONObject, time: String, zone: ZoneId, after: Long): Next? {
        val t = runCatching { LocalTime.parse(time) }.getOrNull() ?: return null
        val r = JSONObject(recur.toString())           // never mutate the caller's record
        val skip = strs(r.optJSONArray("skip")).toMutableList()
        var skipNext = r.optBoolean("skipNext", false)
        // Scanning starts the local day before `after`; candidates not strictly later than `after`
        // are dropped below.
        val start = Instant.ofEpochMilli(after).atZone(zone).toLocalDate().minusDays(1)
        // ISO dates sort correctly as strings, so this drops only entries older than two days
        // before the local date of `after`.
        skip.removeAll { it < start.minusDays(1).toString() }                    // prune only long-past
        for (i in 0..HORIZON_DAYS) {
            val date = start.plusDays(i.toLong())
            if (!matches(r, date) || skip.contains(date.toString())) continue
            // In a DST gap java.time moves the wall time forward; in an overlap it takes the
            // earlier offset.
            val epoch = ZonedDateTime.of(date, t, zone).toInstant().toEpochMilli()
            if (epoch <= after) continue
            // The consumed date joins skip, so the returned record keeps that date skipped.
            if (skipNext) { skipNext = false; skip.add(date.toString()); continue } // consume & keep scanning
            r.put("skip", JSONArray(skip.sorted())).put("skipNext", skipNext)
            return Next(epoch, r)
        }
        r.put("skip", JSONArray(skip)).put("skipNext", skipNext)
        return null
    }
}
