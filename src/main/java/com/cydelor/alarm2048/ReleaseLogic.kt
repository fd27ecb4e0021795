package com.cydelor.alarm2048

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/// Pure release/update logic: what counts as a real signature, which entry is safe to install,
// when to back off.
//
/// The manifest is trusted only if it carries an ECDSA-P256 signature over the EXACT manifest bytes
// served, checked with the public key baked into the app. The SHA-256 and size of an entry then bind
// a specific APK. Fail closed on every seam.
object ReleaseLogic {
    const val MANIFEST_URL = "https://updates.example/apps/releases.json"
    const val SIG_URL = "https://updates.example/apps/releases.json.sig"

    // DER-encoded SubjectPublicKeyInfo, base64; baked in so it can't be swapped.
    const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEcBUWrysCdm9LWngf7q++NDkA0aBfDbwlmxtIji5el+RTKaLsh0eyf0p9lq2mJJRRYbQQnerFWc5O03dbRb+OPg=="

    /**
     * select stores both hash fields in lowercase so they compare directly with hex() output.
     */
    data class Entry(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String,
        val signerSha256: String,
        val size: Long,
        val notes: String,
    )

    /// True iff `sigB64` is a valid ECDSA-P256/SHA-256 signature over the exact `manifest` bytes under
    /// `pubB64`. ANY failure — bad key, malformed sig, mismatched bytes — is a hard false (fail closed).
    /// Verify the bytes as served, never a re-serialised parse, so formatting can't break it.
    fun verify(manifest: ByteArray, sigB64: String, pubB64: String = PUBLIC_KEY_B64): Boolean = try {
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pubB64)))
        val s = Signature.getInstance("SHA256withECDSA"); s.initVerify(pub); s.update(manifest)
        /**
         * SHA256withECDSA expects the signature in DER-encoded form.
         */
        s.verify(Base64.getMimeDecoder().decode(sigB64.trim()))       // MIME decoder tolerates a trailing newline
    } catch (_: Exception) { false }

    /// The newest Android build that installs over `installed` on a device with API `sdk`:
    /// strictly newer versionCode, minSdk ≤ sdk, https url,
    /// well-formed sha256/signerSha256 (64-hex), size > 0. Null ⇒ nothing safe to offer.
    fun select(manifest: ByteArray, pkg: String, installed: Long, sdk: Int): Entry? = try {
        // Malformed JSON, a missing apps array or any non-object element throws, so the whole
        // manifest yields null.
        val apps = JSONObject(String(manifest, Charsets.UTF_8)).getJSONArray("apps")
        (0 until apps.length()).map { apps.getJSONObject(it) }
            .filter { it.optString("platform", "android") == "android" && it.optString("package") == pkg }
            .filter { it.optLong("versionCode") > installed && it.optInt("minSdk", 1) <= sdk }
            .filter {
                it.optString("url").startsWith("https://") &&
                HEX64.matches(it.optString("sha256")) && HEX64.matches(it.optString("signerSha256")) && it.optLong("size") > 0
            }
            .maxByOrNull { it.getLong("versionCode") }
            ?.let { Entry(it.getLong("versionCode"), it.optString("versionName"), it.getString("url"),
                it.getString("sha256").lowercase(), it.getString("signerSha256").lowercase(), it.getLong("size"),
                it.optString("notes")) }
    } catch (_: Exception) { null }

    /**
     * Regex.matches tests the whole string, so only exactly 64 hex digits pass.
     */
    private val HEX64 = Regex("[0-9a-fA-F]{64}")

    /**
     * Each byte becomes two lowercase hex digits; a negative byte such as -1 formats as ff.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    fun sha256(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))

    /// True iff `f` is exactly `e.size` bytes AND its SHA-256 equals `e.sha256` (streamed).
    fun fileMatches(f: File, e: Entry): Boolean {
        // A size mismatch rejects the file before any hashing work.
        if (f.length() != e.size) return false
        val md = MessageDigest.getInstance("SHA-256")
        // Reading in 64 KiB chunks keeps a large APK out of memory.
        f.inputStream().use { i -> val buf = ByteArray(65536); while (true) { val n = i.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        // e.sha256 is already lowercase from select, matching the hex() output.
        return hex(md.digest()) == e.sha256
    }

    // exponential backoff, 1 min → 6 h cap
    const val MIN_BACKOFF_MS = 60_000L
    /**
     * 21 600 000 ms is 6 h. Failures 1, 3 and 9 give 60 s, 240 s and 15 360 s; from 10 on the cap
     * applies. The shift is limited to 20 so it cannot overflow.
     */
    const val MAX_BACKOFF_MS = 21_600_000L
    /// Delay before retrying after `failures` consecutive failures (0 ⇒ no delay). Doubles per failure up to the cap.
    fun backoffMs(failures: Int): Long =
        if (failures <= 0) 0L else minOf(MAX_BACKOFF_MS, MIN_BACKOFF_MS shl minOf(failures - 1, 20))
}
