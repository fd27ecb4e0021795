/*
 * Calls the registered host; returns null when no host is set or anything throws.
 */
package com.cydelor.alarm2048.extra

fun <T> hostCall(f: (ExtrasHost) -> T): T? {
    val host = Extras.host ?: return null
    return try {
        f(host)
    } catch (e: Throwable) {
        null
    }
}
