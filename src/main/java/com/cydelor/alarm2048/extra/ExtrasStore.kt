/*
 * Wraps one private preferences file, extra_prefs, opened through the application context, for the
 * string and boolean settings the extras share; writes are applied asynchronously.
 */
package com.cydelor.alarm2048.extra

import android.content.Context
import android.content.SharedPreferences

internal object ExtrasStore {
    fun p(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("extra_prefs", Context.MODE_PRIVATE)
    fun get(c: Context, k: String): String? = p(c).getString(k, null)
    /**
     * A null value removes the key, so get then returns null.
     */
    fun put(c: Context, k: String, v: String?) { p(c).edit().let { ed -> if (v == null) ed.remove(k) else ed.putString(k, v) }.apply() }
    fun flag(c: Context, k: String): Boolean = p(c).getBoolean(k, false)
    fun setFlag(c: Context, k: String, v: Boolean) { p(c).edit().putBoolean(k, v).apply() }
}
