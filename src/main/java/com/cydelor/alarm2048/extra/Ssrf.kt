package com.cydelor.alarm2048.extra

import java.net.InetAddress
import java.net.URI

/** SSRF policy for user-configured URLs (webhook targets): https only, no userinfo, no IP
 * literals, no local names (.localhost/.local/.internal/.lan/.home.arpa, single-label,
 * numeric/hex TLD), and a valid port. Returns a reason code, or null when allowed. */
internal object Ssrf {
    fun check(url: String): String? {
        val u = try { URI(url.trim()) } catch (e: Exception) { return "bad_url" }
        if (u.scheme?.lowercase() != "https") return "not_https"
        if (u.userInfo != null) return "userinfo"
        // The trailing dot is stripped so "example.com." matches rules like "example.com".
        val host = u.host?.lowercase()?.trimEnd('.') ?: return "no_host"
        // A colon or bracket means an IPv6 literal.
        if (':' in host || host.startsWith("[")) return "ip_literal"
        if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local") ||
            host.endsWith(".internal") || host.endsWith(".lan") || host.endsWith(".home.arpa")
        ) return "local_name"
        if ('.' !in host) return "single_label"
        val last = host.substringAfterLast('.')
        if (last.all { it.isDigit() } || last.startsWith("0x") || host.startsWith("0x"))
            return "ip_literal"
        // -1 means no port was given, so the https default applies.
        if (u.port != -1 && u.port !in 1..65535) return "bad_port"
        return null
    }

    /** True for any address a webhook must never reach: wildcard, loopback, link-local,
     *  site-local, multicast, IPv6 ULA (fc00::/7) and CGNAT (100.64.0.0/10). */
    fun badAddress(a: InetAddress): Boolean {
        if (a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress ||
            a.isSiteLocalAddress || a.isMulticastAddress) return true
        val b = a.address
        // Masking with 0xFE makes both fc and fd first bytes match.
        if (b.size == 16 && (b[0].toInt() and 0xFE) == 0xFC) return true       // ULA fc00::/7
        if (b.size == 4 && (b[0].toInt() and 0xFF) == 100 &&
            (b[1].toInt() and 0xC0) == 64) return true                        // CGNAT 100.64/10
        return false
    }
}
