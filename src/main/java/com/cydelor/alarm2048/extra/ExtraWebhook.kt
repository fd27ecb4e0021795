package com.cydelor.alarm2048.extra

import android.content.Context
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** One optional opt-in webhook.
 *  Operational invariants: no retry, 5s connect/read timeout, SSRF guard both
 *  at save time and on resolved address, redirects never followed. */
object ExtraWebhook {

    /** Daemon single-thread pool for the posts. */
    private val pool = Executors.newSingleThreadExecutor { r ->
        Thread(r, "extra-webhook").apply { isDaemon = true }
    }

    /**
     * Null when no URL is stored. The token half is null when no token was saved.
     */
    fun config(c: Context): Pair<String, String?>? {
        val url = ExtrasStore.get(c, "webhook.url") ?: return null
        return url to ExtrasStore.get(c, "webhook.token")
    }

    /** Saves only if the SSRF guard passes; blank input removes the config. */
    fun set(c: Context, url: String?, token: String?): String? {
        if (url.isNullOrBlank()) {
            ExtrasStore.put(c, "webhook.url", null)
            ExtrasStore.put(c, "webhook.token", null)
            ExtrasStore.put(c, "webhook.last", null)
            return null
        }
        // The guard's reason is returned as the error, and nothing is stored.
        Ssrf.check(url)?.let { return it }
        ExtrasStore.put(c, "webhook.url", url.trim())
        // A blank or absent token is stored as null, so the post sends no Authorization header.
        ExtrasStore.put(c, "webhook.token", token.orEmpty().ifBlank { null })
        // Clearing the last status on every save keeps a result for an earlier URL from showing
        // against the new one.
        ExtrasStore.put(c, "webhook.last", null)
        return null
    }

    /** "ok:<code>" or "fail:<reason>" of the last post. */
    fun last(c: Context): String? = ExtrasStore.get(c, "webhook.last")

    /** Fire-and-forget POST {occId,stage,dueAt}. Never blocks the caller and
     *  records the result as the last status afterward (no retry). */
    fun fire(c: Context, occId: String, stage: Int, dueAt: Long) {
        val (url, token) = config(c) ?: return
        // The application context is captured so the background task holds no reference to the
        // caller's context.
        val app = c.applicationContext
        // runCatching absorbs a rejected submission. The post then never runs, and the last status
        // is left unchanged.
        runCatching { pool.execute {
            val result = post(url, token, occId, stage, dueAt)
            ExtrasStore.put(app, "webhook.last", result)
        } }
    }

    fun post(url: String, token: String?, occId: String, stage: Int, dueAt: Long): String {
        try {
            // The URL is checked again at send time, and then every resolved address is checked. A
            // single private address fails the whole post.
            Ssrf.check(url)?.let { return "fail:$it" }
            val u = URL(url)
            val addrs = InetAddress.getAllByName(u.host)
            if (addrs.any { Ssrf.badAddress(it) }) return "fail:private_address"
            val body = JSONObject().put("occId", occId).put("stage", stage).put("dueAt", dueAt)
                .toString().toByteArray(Charsets.UTF_8)
            (u.openConnection() as HttpURLConnection).run {
                instanceFollowRedirects = false    // the resolved address check is not bypassable by redirect
                connectTimeout = 5000; readTimeout = 5000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                val code = try { outputStream.use { it.write(body) }; responseCode } finally { disconnect() }
                // Redirects are not followed, so a 3xx reply counts as a failure, like any other
                // code outside 200..299.
                return if (code in 200..299) "ok:$code" else "fail:http_$code"
            }
        } catch (t: Throwable) {
            // Only the exception class name is recorded. An anonymous class has an empty simple
            // name, so it is recorded as "error".
            return "fail:${t.javaClass.simpleName.ifEmpty { "error" }}"
        }
    }
}
