/*
 * Exercises the reminder model. Rem.normalize reports a rejected field's path as Norm.Bad,
 * Rem.rebase keeps revisions and confirmations in step, and Rem.confirmed, Rem.pickSound, the Copy
 * text helpers and Backup.parse are checked alongside. Every case starts from Rem.defaults with
 * all four sound stages chosen, so each single edit is the only thing that can make a record fail.
 */
package com.cydelor.alarm2048

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class RemTest {
    /**
     * Fills all four stages because an unchosen stage voids confirmation, and the table of bad
     * fields needs a valid baseline.
     */
    private fun rem(id: String = "r1") = Rem.defaults(id).apply {
        getJSONObject("sound").put("stage", JSONArray(listOf("air-horn", "train-horn", "buzzer", "crash")))
    }
    private fun JSONObject.o(k: String): JSONObject = getJSONObject(k)
    /**
     * c pairs the field name Norm.Bad should report with an edit that is applied to a fresh
     * record.
     */
    private fun c(field: String, f: JSONObject.() -> Unit) = field to f
    private fun arr(vararg v: Any?) = JSONArray(v.toList())

    @Test fun normalizeNamesEachRejectedField() {
        // Each entry breaks one field, and nested fields report a dotted path. Examples: rev must
        // be a whole number of at least 1 (0, "2" and 1.5 fail); time needs a two-digit hour;
        // weekly days run 0 to 6 and cannot be empty; 2025-02-30 is not a date; stage needs four
        // known names; volume above 100, snooze above 3600, a ramp without secs, an http webhook
        // and a confirmation without at all fail.
        val bad = listOf(
            c("id") { put("id", "bad id") }, c("rev") { put("rev", 0) }, c("rev") { put("rev", "2") },
            c("rev") { put("rev", 1.5) }, c("enabled") { put("enabled", "true") },
            c("title") { put("title", "x".repeat(201)) }, c("time") { put("time", "7:00") },
            c("recur") { put("recur", "daily") },
            c("recur.kind") { o("recur").put("kind", "yearly") },
            c("recur.days") { o("recur").put("kind", "weekly").put("days", arr()) },
            c("recur.days") { o("recur").put("kind", "weekly").put("days", arr(1, 7)) },
            c("recur.date") { o("recur").put("kind", "once").put("date", "2025-02-30") },
            c("recur.dates") { o("recur").put("kind", "dates").put("dates", arr()) },
            c("recur.dates") { o("recur").put("kind", "dates").put("dates", arr("2025-01-01", null)) },
            c("recur.every") { o("recur").put("kind", "interval").put("every", 0).put("start", "2025-01-01") },
            c("recur.start") { o("recur").put("kind", "interval").put("every", 2) },
            c("recur.skip") { o("recur").put("skip", arr("soon")) },
            c("tz.mode") { o("tz").put("mode", "utc") },
            c("tz.zone") { o("tz").put("mode", "fixed").put("zone", "Mars/Base") },
            c("escalate") { put("escalate", 1) }, c("sound") { put("sound", "loud") },
            c("sound.stage") { o("sound").put("stage", arr("air-horn", "crash", "buzzer")) },
            c("sound.stage") { o("sound").put("stage", arr("air-horn", "crash", "buzzer", "gong")) },
            c("sound.pattern") { o("sound").put("pattern", "loop") },
            c("sound.volume") { o("sound").put("volume", 101) },
            c("sound.ramp") { o("sound").put("ramp", JSONObject().put("from", 0).put("to", 100)) },
            c("speak") { put("speak", "all") }, c("vibrate") { o("vibrate").put("strength", 0) },
            c("vibrate") { o("vibrate").put("pattern", "buzz") }, c("torch") { put("torch", "strobe") },
            c("screen.brightness") { o("screen").put("brightness", -1) },
            c("present") { o("present").put("overlay", "no") }, c("snooze") { put("snooze", 3601) },
            c("challenge.extra") { o("challenge").put("extra", "dance") },
            c("challenge.steps") { o("challenge").put("steps", -1) },
            c("webhook") { put("webhook", JSONObject().put("url", "http://x.example")) },
            c("confirmed") { put("confirmed", JSONObject().put("rev", 1)) },
        )
        // The field name is also the assertion message, so a failure names the case that is no
        // longer rejected.
        for ((field, edit) in bad) assertEquals(field, Norm.Bad(field), Rem.normalize(rem().apply(edit)))
        // Boundaries that must pass: rev 3.0 counts as whole, days 0 and 6, Feb 28, a once with no
        // date, every 3650, four empty stages, a full ramp with secs, an https webhook, and
        // confirmed with both rev and at.
        val good = listOf<JSONObject.() -> Unit>(
            { put("rev", 3.0) }, { o("recur").put("kind", "weekly").put("days", arr(0, 6)) },
            { o("recur").put("kind", "once").put("date", "2025-02-28") }, { o("recur").put("kind", "once") },
            { o("recur").put("kind", "interval").put("every", 3650).put("start", "2025-01-01") },
            { o("tz").put("mode", "fixed").put("zone", "Europe/Berlin") },
            { o("sound").put("stage", arr("", "", "", "")).put("ramp", JSONObject("""{"from":0,"to":100,"secs":300}""")) },
            { o("challenge").put("extra", "qr") }, { put("webhook", JSONObject().put("url", "https://x.example")) },
            { put("confirmed", JSONObject().put("rev", 1).put("at", 5)) },
        )
        for (edit in good) assertTrue(Rem.normalize(rem().apply(edit)) is Norm.Ok)
        // A record without id or time is completed. It gets an id of r_ followed by ten hex digits
        // and a time of 07:00, and the _tmp key is dropped.
        val fresh = (Rem.normalize(JSONObject().put("_tmp", 1).put("title", "t")) as Norm.Ok).def
        assertTrue(fresh.getString("id").matches(Regex("r_[0-9a-f]{10}")))
        assertFalse(fresh.has("_tmp"))
        assertEquals("07:00", fresh.getString("time"))
    }

    @Test fun rebaseBumpsRevAndCarriesTheConfirmation() {
        val old = rem().put("rev", 5)
        // An edited record gets the old rev plus one (5 → 6) unless the incoming rev is already
        // higher (9 stays 9). A change only in _ui keeps rev 5, and with no old record the
        // incoming rev is kept.
        assertEquals(6, Rem.rebase(old, rem().put("rev", 3).put("title", "new"), 9).getInt("rev"))
        assertEquals(9, Rem.rebase(old, rem().put("rev", 9).put("title", "new"), 9).getInt("rev"))
        assertEquals(5, Rem.rebase(old, rem().put("rev", 3).put("_ui", 1), 9).getInt("rev"))
        assertEquals(2, Rem.rebase(null, rem().put("rev", 2), 9).getInt("rev"))
        // A confirmation for the incoming rev 3 follows the bump to rev 6 and is stamped with the
        // passed time 77. A confirmation for the older rev 2 is kept unchanged but no longer
        // counts as confirmed.
        val conf = Rem.rebase(old, rem().put("rev", 3).put("title", "new")
            .put("confirmed", JSONObject().put("rev", 3).put("at", 0)), 77)
        assertEquals("""{"rev":6,"at":77}""", conf.getJSONObject("confirmed").toString())
        assertTrue(Rem.confirmed(conf))
        val kept = Rem.rebase(old, rem().put("rev", 3).put("title", "new")
            .put("confirmed", JSONObject().put("rev", 2).put("at", 4)), 77)
        assertEquals("""{"rev":2,"at":4}""", kept.getJSONObject("confirmed").toString())
        assertFalse(Rem.confirmed(kept))
        assertFalse(Rem.confirmed(rem()))
        conf.getJSONObject("sound").put("stage", arr("air-horn", "", "buzzer", "crash"))
        assertFalse(Rem.confirmed(conf)) // an unchosen stage voids it
    }

    @Test fun pickSoundByStageOrRotation() {
        val st = listOf("air-horn", "train-horn", "air-horn", "crash")
        // Without rotation, the stage index is clamped to 0..3 (9 → crash, -2 → air-horn). With
        // rotation, the counter cycles over the distinct known names: here air-horn, train-horn
        // and crash, with -1 wrapping to crash. A pool with no usable name falls back to air-horn.
        assertEquals("adhd_train_horn", Rem.pickSound(st, 1, false, 0))
        assertEquals("adhd_crash_alarm", Rem.pickSound(st, 9, false, 0))
        assertEquals("adhd_air_horn", Rem.pickSound(st, -2, false, 5))
        assertEquals("adhd_train_horn", Rem.pickSound(st, 3, true, 4)) // pool of 3, index 1
        assertEquals("adhd_crash_alarm", Rem.pickSound(st, 0, true, -1))
        assertEquals("adhd_air_horn", Rem.pickSound(listOf("", "gong", "", ""), 1, true, 3))
    }

    @Test fun copyLabelAndPreview() {
        // label collapses runs of whitespace, Unicode spaces and control characters, trims the
        // result, and returns FALLBACK when nothing is left.
        assertEquals(Copy.FALLBACK, Copy.label(null))
        assertEquals(Copy.FALLBACK, Copy.label(" \t\n\u00A0\u0007 "))
        assertEquals("Take pills now", Copy.label("  Take\t\tpills\u2003\u0007now\n"))
        val eighty = "a".repeat(80)
        // preview keeps text of up to 80 characters unchanged. Longer text is cut with an
        // ellipsis, without splitting a surrogate pair and without keeping a part of a word.
        assertEquals(eighty, Copy.preview(eighty))
        // 78 letters, two emoji, two more: the cut keeps the first emoji whole.
        assertEquals("a".repeat(78) + "\uD83D\uDE00…", Copy.preview("a".repeat(78) + "\uD83D\uDE00\uD83D\uDE00zz"))
        assertEquals("a".repeat(78) + "…", Copy.preview("a".repeat(78) + " bbbbb"))
        // text places the cleaned label, in curly quotes, into its message.
        assertEquals("Did you forget about “x”?", Copy.text(2, " x "))
    }

    @Test fun backupParseRejectsTheWholeFile() {
        // file builds a backup with schema, version and rows. A wrong schema, v other than 1, a
        // single invalid row, a missing reminders array, non-JSON text or 1,000,001 blanks each
        // make parse return null for the whole file, never a partial list.
        fun file(schema: String = Backup.SCHEMA, v: Int = 1, vararg rows: JSONObject) =
            JSONObject().put("schema", schema).put("v", v).put("reminders", JSONArray(rows.toList())).toString()
        val ok = Backup.parse(file(rows = arrayOf(rem("a"), rem("b").put("title", "B"))))!!
        assertEquals(listOf("a", "b"), ok.map { it.getString("id") })
        assertNull(Backup.parse(file("other-app", rows = arrayOf(rem()))))
        assertNull(Backup.parse(file(v = 2, rows = arrayOf(rem()))))
        assertNull(Backup.parse(file(rows = arrayOf(rem("a"), rem("b").put("time", "25:00")))))
        assertNull(Backup.parse("""{"schema":"${Backup.SCHEMA}","v":1}"""))
        assertNull(Backup.parse("not json"))
        assertNull(Backup.parse(" ".repeat(1_000_001)))
    }
}
