package com.cydelor.alarm2048.extra

import java.security.MessageDigest

/**
 * Stable, domain-separated hashing for tag/code enrollment. Only the hash is compared; hex UIDs
 * are lowercased first so reader formatting differences don't change the hash.
 */
object Enroll {
    fun hash(kind: String, vararg parts: String): String {
        // The kind prefix keeps an NFC hash from matching a QR hash of the same text. The NUL
        // separator keeps "ab"+"c" distinct from "a"+"bc". Each part is trimmed before joining.
        val s = "mom2048|$kind|" + parts.joinToString("\u0000") { it.trim() }
        return MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** An NFC tag: hash of the tag UID plus the raw NDEF payload (empty if none). */
    fun nfc(uidHex: String, ndef: String): String = hash("nfc", uidHex.lowercase(), ndef)

    /** A QR code: one hash of the single approved string. */
    fun qr(text: String): String = hash("qr", text)

    /** Constant-time comparison of two hashes. */
    fun same(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        return MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
    }
}
