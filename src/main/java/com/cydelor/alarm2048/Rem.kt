/*
 * Defines alarm documents as plain JSON objects. It builds defaults, checks imported data against
 * a fixed key contract, reads values for runtime use, and keeps track of revisions. Data comes in
 * through normalize, which merges a raw object over the defaults and returns Ok or the path of the
 * first failing field, or through fromLegacy, which builds a document from a Schedule. The
 * accessors and config read values with getString and getJSONObject, which throw on missing keys,
 * so they expect a document shaped like defaults. rebase decides the stored rev when a draft is
 * saved, and forExport strips private data before sharing.
 */
package com.cydelor.alarm2048

import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** Alarm document: one self-describing JSON object per alarm. */
object Rem {
    // keys = stable stored ids, values = raw resource names.
    val SOUNDS = linkedMapOf("air-horn" to "adhd_air_horn", "train-horn" to "adhd_train_horn",
        "buzzer" to "adhd_industrial_buzzer", "crash" to "adhd_crash_alarm")
    // Display names.
    val SOUND_NAMES = linkedMapOf("air-horn" to "Air Horn", "train-horn" to "Train Horn",
        "buzzer" to "Industrial Buzzer", "crash" to "Crash Alarm")
    /**
     * Allowed vibrate.pattern values; normalize rejects any other string.
     */
    val VIBES = setOf("off", "pulse", "heartbeat", "sos", "rapid", "wave")
    val TORCH = setOf("off", "steady", "pulse")
    /**
     * Allowed challenge.extra values when extra is not null.
     */
    val EXTRAS = setOf("qr", "nfc", "motion", "math", "pattern")
    /**
     * Allowed recur.kind values; normalize checks different recur fields for each kind.
     */
    val KINDS = setOf("once", "daily", "weekly", "dates", "interval")
    /**
     * Each entry is a top-level key of the document that defaults builds.
     */
    val INTRUSIVE = listOf("escalate", "sound", "speak", "vibrate", "torch", "screen", "present", "challenge", "webhook")

    fun newId(): String {
        // Five random bytes become ten lowercase hex characters, so an id looks like "r_" plus 10
        // hex chars and always matches the id pattern in normalize.
        val b = ByteArray(5).also { SecureRandom().nextBytes(it) }
        return "r_" + b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Contains every key that normalize checks. JSONObject.quote escapes the id so that any string
     * still yields valid JSON. All four sound stages start as "", so soundChosen is false until
     * each stage is picked.
     */
    fun defaults(id: String): JSONObject = JSONObject("""{
        "id":${JSONObject.quote(id)},"rev":1,"enabled":true,"title":"","time":"07:00",
        "recur":{"kind":"daily","days":[],"date":null,"dates":[],"every":1,"start":null,"skip":[],"skipNext":false},
        "tz":{"mode":"device","zone":null},
        "escalate":true,
        "sound":{"stage":["","","",""],"rotate":false,"pattern":"burst","volume":80,"ramp":null,"streamBoost":false},
        "speak":"off","vibrate":{"pattern":"off","strength":100},"torch":"off",
        "screen":{"brightness":100,"border":true,"pulse":false},
        "present":{"fullScreen":true,"lockScreen":true,"wake":true,"overlay":false},
        "snooze":0,
        "challenge":{"extra":null,"code":null,"nfc":null,"steps":0},
        "webhook":null,"confirmed":null
    }""")

    // ---- tolerant import merge ----

    private fun merge(base: JSONObject, over: JSONObject?): JSONObject {
        // The string round-trip makes a deep copy, so base (for example a fresh defaults object)
        // is never modified.
        val out = JSONObject(base.toString())
        if (over == null) return out
        for (k in over.keys()) {
            // Keys starting with an underscore in the incoming object are dropped, so imported
            // data cannot set them.
            if (k.startsWith("_")) continue
            val b = out.opt(k); val o = over.opt(k)
            // Nested objects merge key by key. Anything else, including arrays and explicit nulls,
            // replaces the base value. For example, a raw "recur":{"kind":"weekly"} keeps the
            // default days [] and every 1.
            if (b is JSONObject && o is JSONObject) out.put(k, merge(b, o)) else out.put(k, o)
        }
        return out
    }

    private fun num(o: JSONObject, k: String, lo: Int, hi: Int): Boolean {
        if (!o.has(k) || o.isNull(k) || o.opt(k) !is Number) return false
        // Accepts only whole numbers within lo..hi inclusive: 3.0 passes, while 3.5 and the string
        // "3" fail.
        val d = o.optDouble(k); return d == floor(d) && d >= lo && d <= hi
    }

    /** Validate+normalize against the key contract. Ok=document; Bad=offending field. */
    fun normalize(raw: JSONObject): Norm {
        // A missing or empty id gets a fresh one.
        val id0 = raw.optString("id").ifEmpty { newId() }
        // Putting id0 again after the merge is needed because merge copies raw's own id. An id of
        // "" would otherwise survive, and a numeric 42 is stored as the string "42".
        val d = merge(defaults(id0), raw).put("id", id0)
        fun bad(f: String) = Norm.Bad(f)
        if (!d.getString("id").matches(Regex("[A-Za-z0-9_-]{1,64}"))) return bad("id")
        if (!num(d, "rev", 1, Int.MAX_VALUE)) return bad("rev")
        if (d.opt("enabled") !is Boolean) return bad("enabled")
        if (d.opt("title") !is String || d.getString("title").length > 200) return bad("title")
        // Requires a two-digit 24-hour time: "07:00" passes, while "7:00" and "24:00" fail.
        if (!d.optString("time").matches(Regex("([01]\\d|2[0-3]):[0-5]\\d"))) return bad("time")
        // recur
        val r = d.optJSONObject("recur") ?: return bad("recur")
        val kind = r.optString("kind"); if (kind !in KINDS) return bad("recur.kind")
        when (kind) {
            "weekly" -> {
                val a = r.optJSONArray("days")
                // Weekly needs at least one day. Entries that can't be read as an int become -1
                // and fail the 0..6 check.
                if (a == null || a.length() == 0 || (0 until a.length()).any { a.optInt(it, -1) !in 0..6 }) return bad("recur.days")
            }
            "once" -> if (!r.isNull("date") && !normalizeDate(r.opt("date"))) return bad("recur.date")
            "dates" -> {
                val a = r.optJSONArray("dates")
                if (a == null || a.length() == 0 || (0 until a.length()).any { !normalizeDate(a.opt(it)) }) return bad("recur.dates")
            }
            "interval" -> {
                // An interval needs a whole every between 1 and 3650, plus a parseable start.
                if (!num(r, "every", 1, 3650)) return bad("recur.every")
                if (!normalizeDate(r.opt("start"))) return bad("recur.start")
            }
        }
        // skip dates are checked for every kind, not only for interval.
        val sk = r.optJSONArray("skip")
        if (sk != null && (0 until sk.length()).any { !normalizeDate(sk.opt(it)) }) return bad("recur.skip")
        // tz
        val tz = d.optJSONObject("tz") ?: return bad("tz")
        if (tz.optString("mode") !in setOf("device", "fixed")) return bad("tz.mode")
        // Only fixed mode needs a zone that ZoneId.of accepts, such as "UTC" or "+02:00". Device
        // mode ignores the zone.
        if (tz.optString("mode") == "fixed") { try { ZoneId.of(tz.optString("zone")) } catch (e: Exception) { return bad("tz.zone") } }
        if (d.opt("escalate") !is Boolean) return bad("escalate")
        // sound
        val s = d.optJSONObject("sound") ?: return bad("sound")
        val st = s.optJSONArray("stage")
        // Requires exactly four entries, each "" or a SOUNDS key. A raw resource name such as
        // "adhd_air_horn" fails.
        if (st == null || st.length() != 4 || (0 until 4).any { val v = st.opt(it); v !is String || (v.isNotEmpty() && v !in SOUNDS) })
            return bad("sound.stage")
        if (s.optString("pattern") !in setOf("burst", "continuous")) return bad("sound.pattern")
        if (!num(s, "volume", 0, 100)) return bad("sound.volume")
        val ramp = s.optJSONObject("ramp")
        // ramp is optional; when present, all three of its fields are required.
        if (ramp != null && (!num(ramp, "from", 0, 100) || !num(ramp, "to", 0, 100) || !num(ramp, "secs", 1, 300))) return bad("sound.ramp")
        if (d.optString("speak") !in setOf("off", "title")) return bad("speak")
        val v = d.optJSONObject("vibrate") ?: return bad("vibrate")
        // strength starts at 1, even when the pattern is "off".
        if (v.optString("pattern") !in VIBES || !num(v, "strength", 1, 100)) return bad("vibrate")
        if (d.optString("torch") !in TORCH) return bad("torch")
        val sc = d.optJSONObject("screen") ?: return bad("screen")
        if (!num(sc, "brightness", 0, 100)) return bad("screen.brightness")
        val p = d.optJSONObject("present") ?: return bad("present")
        if (listOf("fullScreen", "lockScreen", "wake", "overlay").any { p.opt(it) !is Boolean }) return bad("present")
        if (!num(d, "snooze", 0, 3600)) return bad("snooze")
        val ch = d.optJSONObject("challenge") ?: return bad("challenge")
        if (!ch.isNull("extra") && ch.optString("extra") !in EXTRAS) return bad("challenge.extra")
        if (!num(ch, "steps", 0, 100000)) return bad("challenge.steps")
        if (!d.isNull("webhook")) {
            val w = d.optJSONObject("webhook") ?: return bad("webhook")
            // Only the url prefix is checked; other webhook fields pass through unchanged.
            if (!w.optString("url").startsWith("https://")) return bad("webhook")
        }
        if (!d.isNull("confirmed")) {
            val c = d.optJSONObject("confirmed")
            // confirmed needs a whole rev of at least 0 and a numeric at.
            if (c == null || !num(c, "rev", 0, Int.MAX_VALUE) || c.opt("at") !is Number) return bad("confirmed")
        }
        return Norm.Ok(d)
    }

    /**
     * Accepts only strings that LocalDate.parse reads as ISO dates; a number or null fails.
     */
    private fun normalizeDate(s: Any?): Boolean = s is String && try { LocalDate.parse(s); true } catch (e: Exception) { false }

    // ---- accessors ----

    fun time(d: JSONObject): Pair<Int, Int> { val p = d.getString("time").split(":"); return p[0].toInt() to p[1].toInt() }
    /**
     * Reads exactly four entries and throws if there are fewer.
     */
    fun stageSounds(d: JSONObject): List<String> { val a = d.getJSONObject("sound").getJSONArray("stage"); return (0 until 4).map { a.getString(it) } }
    /**
     * One empty stage makes this false.
     */
    fun soundChosen(d: JSONObject): Boolean = stageSounds(d).all { it in SOUNDS }
    /**
     * Any change to rev after confirming makes this false until a matching confirmation is
     * written.
     */
    fun confirmed(d: JSONObject): Boolean { val c = d.optJSONObject("confirmed") ?: return false; return c.optInt("rev", -1) == d.optInt("rev") && soundChosen(d) }
    /**
     * Returns 0 when the alarm was never confirmed.
     */
    fun confirmedAt(d: JSONObject): Long = d.optJSONObject("confirmed")?.optLong("at") ?: 0L

    /** Runtime projection of a document. */
    fun config(d: JSONObject): Config {
        // Resource name of the first stage; it is passed on only when every stage has a sound.
        val first = stageSounds(d).firstOrNull()?.let { SOUNDS[it] }
        return Config(if (soundChosen(d)) first else null,
            3,
            d.optBoolean("escalate", true),
            d.getJSONObject("vibrate").optString("pattern") != "off",
            false,
            d.getJSONObject("present").optBoolean("fullScreen"),
            d.optString("title").trim().take(Cfg.LABEL_MAX).ifEmpty { null })
    }

    /** Per-stage sound; rotate picks by attempt count from the distinct pool. */
    fun pickSound(stage: List<String>, st: Int, rotate: Boolean, attempt: Int): String {
        // The pool keeps stage order without repeats. For example, [air-horn, buzzer, air-horn,
        // ""] gives [air-horn, buzzer].
        val pool = stage.filter { it in SOUNDS }.distinct()
        // With rotate, attempt 3 on that pool picks index 1, which is buzzer. Without rotate, st
        // is clamped to 0..3, so st 9 reads stage 3.
        val key = if (rotate && pool.isNotEmpty()) pool[attempt.mod(pool.size).let { (it + pool.size) % pool.size }] else stage.getOrNull(st.coerceIn(0, 3))
        // An empty, unknown or missing key falls back to Cfg.FALLBACK_SOUND.
        return key?.let { SOUNDS[it] } ?: Cfg.FALLBACK_SOUND
    }

    // ---- rev auto-bump ----

    fun copy(d: JSONObject): JSONObject = JSONObject(d.toString())
    fun comparable(d: JSONObject): String {
        // rev, confirmed and underscore keys are removed so that only content edits count as
        // changes.
        val c = copy(d); c.remove("rev"); c.remove("confirmed")
        for (k in c.keys().asSequence().filter { it.startsWith("_") }.toList()) c.remove(k)
        return c.toString()
    }

    /**
     * Given the on-disk record and the form's new draft: compares both with rev, confirmation
     * and keys starting `_` excluded. Changed → rev = max(old.rev+1, editor rev); unchanged →
     * rev = old.rev. A confirmation of the editor rev moves to the resulting rev; `now` stamps
     * it when it carries no time.
     */
    fun rebase(old: JSONObject?, def: JSONObject, now: Long): JSONObject {
        val editorRev = def.getInt("rev")
        val conf = def.optJSONObject("confirmed")
        val rev = when {
            old == null -> editorRev
            comparable(def) != comparable(old) -> maxOf(old.getInt("rev") + 1, editorRev)
            else -> old.getInt("rev")
        }
        // def is modified in place and returned.
        def.put("rev", rev)
        // Example: the old rev is 4, and the draft has rev 4 with a confirmation for rev 4 but
        // changed content. rev becomes 5 and the confirmation is rewritten for rev 5. A
        // confirmation for any other rev is left as it is, so confirmed() returns false.
        if (conf != null && conf.optInt("rev", -1) == editorRev) {
            // carry the confirmation over to the resulting rev
            def.put("confirmed", JSONObject().put("rev", rev).put("at", conf.optLong("at").takeIf { it > 0 } ?: now))
        }
        return def
    }

    /** Export shape: keys starting `_` removed, webhook token cleared. */
    fun forExport(d: JSONObject): JSONObject {
        val c = copy(d)
        for (k in c.keys().asSequence().filter { it.startsWith("_") }.toList()) c.remove(k)
        // The token is nulled only when webhook is an object; a null webhook stays null.
        c.optJSONObject("webhook")?.put("token", JSONObject.NULL)
        return c
    }

    // ---- legacy migration: raw sound names → stable ids ----

    private fun idOf(res: String?): String = SOUNDS.entries.firstOrNull { it.value == res }?.key ?: ""

    fun fromLegacy(sc: Schedule): JSONObject {
        val d = defaults(sc.id)
        val soundId = idOf(sc.cfg.sound)
        // rev is raised to at least 1 so that the document passes normalize's rev check.
        d.put("rev", max(1, sc.cfgRev)).put("enabled", sc.enabled).put("title", sc.cfg.task ?: "")
            .put("time", String.format(Locale.ROOT, "%02d:%02d", sc.hour, sc.minute))
            .put("escalate", sc.cfg.followUps)
        // The one legacy sound fills all four stages.
        d.getJSONObject("sound").put("stage", JSONArray(listOf(soundId, soundId, soundId, soundId)))
        d.getJSONObject("vibrate").put("pattern", if (sc.cfg.vibrate) "pulse" else "off")
        d.getJSONObject("present").put("fullScreen", sc.cfg.fullScreen)
        // a confirmation carries over only if its cfgRev matches and a sound is set
        sc.conf?.takeIf { it.cfgRev == sc.cfgRev && sc.cfg.sound != null }
            ?.let { d.put("confirmed", JSONObject().put("rev", d.getInt("rev")).put("at", it.at)) }
        return d
    }
}
