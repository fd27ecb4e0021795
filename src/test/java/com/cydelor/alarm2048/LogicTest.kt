/*
 * Plain JUnit tests of pure helpers. They cover release manifest selection, signature and file
 * checks with retry backoff, Ssrf URL and address screening, and Enroll hashing. They also cover
 * shake counting, vibration and volume math, widget text, stage icon plans, 2048 board judging and
 * mini-game judging. Each test feeds in literal inputs, malformed ones included, and checks that
 * bad input yields null or false without throwing.
 */
package com.cydelor.alarm2048

import android.hardware.SensorManager
import com.cydelor.alarm2048.extra.ActiveInfo
import com.cydelor.alarm2048.extra.Enroll
import com.cydelor.alarm2048.extra.ShakeDetector
import com.cydelor.alarm2048.extra.Ssrf
import com.cydelor.alarm2048.extra.WidgetText
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset.UTC
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class LogicTest {
    private val pkg = "com.cydelor.alarm2048"
    /**
     * Builds an entry that passes every check; the manifest below breaks one field in each of the
     * other copies.
     */
    private fun app(vc: Long) = JSONObject().put("package", pkg).put("versionCode", vc).put("url", "https://x.example/a.apk")
        .put("sha256", "A".repeat(64)).put("signerSha256", "b".repeat(64)).put("size", 10).put("minSdk", 21)
    private fun manifest(vararg a: JSONObject) = JSONObject().put("apps", JSONArray(a.toList())).toString().toByteArray()

    @Test fun releaseSelectVerifyFileAndBackoff() {
        // Only 5 and 7 are valid, so 7, the highest above the installed 4, wins. The others fail:
        // 9 needs SDK 99, 8 uses http, 6 names another platform and 12 another package. 11 has a
        // short hash, 10 has size 0, and 13 has a non-hex signer.
        val m = manifest(app(5), app(9).put("minSdk", 99), app(8).put("url", "http://x.example/a.apk"), app(7),
            app(6).put("platform", "ios"), app(12).put("package", "other"), app(11).put("sha256", "abc"),
            app(10).put("size", 0), app(13).put("signerSha256", "g".repeat(64)))
        val e = ReleaseLogic.select(m, pkg, 4, 35)!!
        // The hash comes back in lower case.
        assertEquals(7L to "a".repeat(64), e.versionCode to e.sha256)
        // With 7 installed, no valid entry is newer, so the result is null.
        assertNull(ReleaseLogic.select(m, pkg, 7, 35))
        // Non-JSON input and a non-object entry both give null rather than an exception.
        assertNull(ReleaseLogic.select("nope".toByteArray(), pkg, 0, 35))
        assertNull(ReleaseLogic.select("""{"apps":[1]}""".toByteArray(), pkg, 0, 35))
        // verify fails closed: no real key or signature anywhere here.
        for ((sig, key) in listOf("" to "", "AAAA" to ReleaseLogic.PUBLIC_KEY_B64, "%%%" to ReleaseLogic.PUBLIC_KEY_B64,
                "MEQCIAECAwQ=" to "bm90IGEga2V5")) assertFalse(ReleaseLogic.verify(m, sig, key))
        // The file holds five bytes; both the size and the SHA-256 must agree for a match.
        val f = File.createTempFile("apk", ".bin").apply { deleteOnExit(); writeBytes("hello".toByteArray()) }
        val ok = e.copy(size = 5, sha256 = ReleaseLogic.sha256("hello".toByteArray()))
        assertTrue(ReleaseLogic.fileMatches(f, ok))
        assertFalse(ReleaseLogic.fileMatches(f, ok.copy(size = 6)))
        assertFalse(ReleaseLogic.fileMatches(f, ok.copy(sha256 = ReleaseLogic.sha256("hellO".toByteArray()))))
        // Backoff doubles from one minute: attempt n waits 60 000 × 2^(n−1) ms, so 3 gives 240 000
        // and 9 gives 15 360 000. Attempt 10 would be 30 720 000 and is capped at 21 600 000, as
        // is Int.MAX_VALUE. Zero or negative counts wait nothing.
        assertEquals(listOf(0L, 0L, 60_000L, 240_000L, 15_360_000L, 21_600_000L, 21_600_000L),
            listOf(-1, 0, 1, 3, 9, 10, Int.MAX_VALUE).map(ReleaseLogic::backoffMs))
    }

    @Test fun ssrfRefusesLocalTargets() {
        // Each URL maps to the reason Ssrf.check returns for it; a hex-styled host counts as an IP
        // literal, and a host with no dot counts as single_label.
        val refused = mapOf("http://x.example" to "not_https", "https://u:p@x.example" to "userinfo",
            "https://[::1]/" to "ip_literal", "https://127.0.0.1/" to "ip_literal", "https://0x7f.example/" to "ip_literal",
            "https://localhost/" to "local_name", "https://printer.local/" to "local_name",
            "https://intranet/" to "single_label", "https://x.example:0/" to "bad_port", "https://a b/" to "bad_url",
            "https:///path" to "no_host")
        for ((url, why) in refused) assertEquals(url, why, Ssrf.check(url))
        // Null means accepted: surrounding spaces and a trailing dot on the host are tolerated.
        assertNull(Ssrf.check(" https://hooks.example.com./x?y=1 "))
        fun bad(ip: String) = Ssrf.badAddress(InetAddress.getByName(ip)) // literals only: no DNS
        for (ip in listOf("0.0.0.0", "127.0.0.1", "10.0.0.1", "192.168.1.1", "169.254.1.1", "224.0.0.1",
                "100.64.0.1", "100.127.255.255", "::", "::1", "fe80::1", "fc00::1", "fd12::1", "ff02::1", "::ffff:10.0.0.1"))
            assertTrue(ip, bad(ip))
        for (ip in listOf("8.8.8.8", "100.128.0.1", "100.63.255.255", "2001:4860:4860::8888")) assertFalse(ip, bad(ip))
    }

    @Test fun enrollHashesAreDomainSeparated() {
        // Hashes differ by domain and by how the inputs are split, so "ab" + "c" and "a" + "bc" do
        // not collide.
        assertNotEquals(Enroll.hash("qr", "abc"), Enroll.hash("nfc", "abc"))
        assertNotEquals(Enroll.hash("x", "ab", "c"), Enroll.hash("x", "a", "bc"))
        // The NFC tag id is case-insensitive but the second part is not; QR text is trimmed before
        // hashing.
        assertEquals(Enroll.nfc("04AB12", "p"), Enroll.nfc("04ab12", "p"))
        assertNotEquals(Enroll.nfc("04ab12", "p"), Enroll.nfc("04ab12", "P"))
        assertEquals(Enroll.qr(" code\n"), Enroll.qr("code"))
        // same compares content, not identity, and two nulls never match.
        assertTrue(Enroll.same(Enroll.qr("code"), String(Enroll.qr("code").toCharArray())))
        assertFalse(Enroll.same(Enroll.qr("code"), Enroll.qr("cod")))
        assertFalse(Enroll.same(null, null))
    }

    @Test fun shakeCountsCrossingsOutsideTheGap() {
        val g = SensorManager.GRAVITY_EARTH
        val d = ShakeDetector()
        // At rest, with 1 g on one axis, nothing is reported.
        assertFalse(d.onSample(0, 0f, 0f, g))
        assertFalse(d.onSample(10, 2.6f * g, 0f, 0f))
        // The combined magnitude here, about 2.83 g, counts. The 3 g sample at 1 400 comes 400 ms
        // after it and is ignored, while 1 500, 500 ms after, counts and leaves a count of 2.
        assertTrue(d.onSample(1000, 2f * g, 2f * g, 0f))
        assertFalse(d.onSample(1400, 3f * g, 0f, 0f))
        assertTrue(d.onSample(1500, 0f, 0f, -3f * g))
        assertEquals(2, d.count)
    }

    @Test fun outMathTimingsAmplitudesAndGain() {
        // Every pattern except off starts with a zero delay; off has no pattern.
        for (v in Rem.VIBES - "off") assertEquals(v, 0L, OutMath.vibeTimings(v)!![0])
        assertNull(OutMath.vibeTimings("off"))
        val t = longArrayOf(0, 700, 400)
        // Odd entries of the timings are the on phases. 50 % of 255 rounds down to 127, 0 % still
        // gives 2, and 500 % is capped at 255; off phases stay 0.
        assertArrayEquals(intArrayOf(0, 127, 0), OutMath.amplitudes(t, 50))
        assertArrayEquals(intArrayOf(0, 2, 0), OutMath.amplitudes(t, 0))
        assertArrayEquals(intArrayOf(0, 255, 0), OutMath.amplitudes(t, 500))
        val ramp = Triple(20, 100, 10)
        // The ramp goes from 20 % to 100 % over 10 s. Before it starts, the gain is 0.8 × 0.2 =
        // 0.16; at 5 s it is 0.8 × 0.6 = 0.48; after the ramp it is the full 0.8. Volumes are
        // clamped to 0..1.
        val g = listOf(OutMath.gain(80, null, 0), OutMath.gain(150, null, 0), OutMath.gain(80, ramp, -5),
            OutMath.gain(80, ramp, 5000), OutMath.gain(80, ramp, 60_000), OutMath.gain(-3, ramp, 5000))
        assertArrayEquals(floatArrayOf(0.8f, 1f, 0.16f, 0.48f, 0.8f, 0f), g.toFloatArray(), 1e-4f)
    }

    @Test fun widgetTextAndStageIconPlan() {
        val at = Instant.parse("2025-01-01T13:05:00Z").toEpochMilli()
        // Null shows dashes. 13:05 UTC is 1:05 in 12-hour form and 22:05 in Tokyo, nine hours
        // ahead.
        assertEquals(listOf("--:--", "13:05", "1:05", "22:05"), listOf(WidgetText.time(null, UTC, true),
            WidgetText.time(at, UTC, true), WidgetText.time(at, UTC, false), WidgetText.time(at, ZoneId.of("Asia/Tokyo"), true)))
        // The stage is clamped to 1..4, and no active reminder shows stage 1.
        assertEquals(listOf(1, 4, 1, 3), listOf(null, 7, 0, 3).map { s -> WidgetText.stage(s?.let { ActiveInfo("o", "r", it, 0) }) })
        assertEquals("Reminder stage 2", WidgetText.describe("07:00", 2, true))
        assertEquals("Next reminder 07:00", WidgetText.describe("07:00", 2, false))
        val T = true; val F = false
        // plan lists (index, on) changes: the requested icon is turned on first, then each other
        // icon that is on is turned off. Nothing is listed when only the requested icon is already
        // on.
        assertEquals(emptyList<Pair<Int, Boolean>>(), StageIcons.plan(listOf(T, F, F, F), 0))
        assertEquals(listOf(2 to T, 0 to F), StageIcons.plan(listOf(T, F, T, F), 2))
        assertEquals(listOf(1 to T), StageIcons.plan(listOf(F, F, F, F), 1))
        assertEquals(listOf(3 to T, 0 to F, 1 to F), StageIcons.plan(listOf(T, T, F, F), 3))
    }

    @Test fun board2048WinLossAndMalformed() {
        fun snap(c: List<Int>, schema: String = Cfg.BOARD_SCHEMA) = JSONObject().put("schema", schema).put("cells", JSONArray(c)).toString()
        // Rows alternate between 2–5 and 6–9, so the board is full and no two neighbours are
        // equal.
        val full = listOf(2, 3, 4, 5, 6, 7, 8, 9, 2, 3, 4, 5, 6, 7, 8, 9)
        fun with(i: Int, v: Int) = snap(full.toMutableList().also { it[i] = v })
        assertTrue(Board2048.isLoss(snap(full)))
        assertTrue(Board2048.isLoss(with(4, 5))) // 5 at row end and 5 at next row start are not neighbours
        assertFalse(Board2048.isLoss(with(15, 8))) // horizontal merge
        assertFalse(Board2048.isLoss(with(15, 5))) // vertical merge
        assertFalse(Board2048.isLoss(with(0, 0))) // empty cell
        assertFalse(Board2048.hasWin(snap(full)))
        assertTrue(Board2048.hasWin(with(0, Cfg.WIN_TIER)))
        // Null, non-JSON, another schema, 15 cells and a non-number cell all count as neither a
        // win nor a loss.
        for (bad in listOf(null, "x", snap(full, "other"), snap(full.drop(1)), snap(List(16) { 12 }).replace("12,", "\"a\",")))
            assertFalse(bad, Board2048.hasWin(bad) || Board2048.isLoss(bad))
    }

    @Test fun gamesJudge() {
        fun j(s: String) = JSONObject(s)
        // Math is won with answer a × b = 42. A wrong answer, rules version 2, a missing operand
        // or no state at all give null.
        assertEquals("won", Games.judge("math", 1, j("""{"a":6,"b":7,"answer":42}""")))
        assertNull(Games.judge("math", 1, j("""{"a":6,"b":7,"answer":41}""")))
        assertNull(Games.judge("math", 2, j("""{"a":6,"b":7,"answer":42}""")))
        assertNull(Games.judge("math", 1, j("""{"a":6,"answer":42}""")))
        assertNull(Games.judge("math", 1, null))
        // Pattern needs a non-empty entry that equals the shown sequence in order; an unknown game
        // is never judged won.
        assertEquals("won", Games.judge("pattern", 1, j("""{"shown":[1,2],"entered":[1,2]}""")))
        assertNull(Games.judge("pattern", 1, j("""{"shown":[],"entered":[]}""")))
        assertNull(Games.judge("pattern", 1, j("""{"shown":[1,2],"entered":[2,1]}""")))
        assertNull(Games.judge("pattern", 1, j("""{"shown":[1,2]}""")))
        assertNull(Games.judge("chess", 1, j("""{"a":6,"b":7,"answer":42}""")))
    }
}
