package com.cydelor.alarm2048.extra

/** Host accessor shared by the extras; null until the host sets it. */
object Extras {
    /**
     * Volatile, so a host set on one thread is visible to readers such as the widget refresh on
     * other threads.
     */
    @Volatile var host: ExtrasHost? = null
}
