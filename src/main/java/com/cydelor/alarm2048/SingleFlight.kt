package com.cydelor.alarm2048

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-flight guard: at most one load or commit may be in flight at a time.
 *
 * Thread-safe via one CAS.
 */
class SingleFlight {
    /**
     * Checking running and then starting is not atomic. Decide only on tryStart's result.
     */
    private val on = AtomicBoolean(false)
    /** Take the slot. False (do nothing) if something is already in flight. */
    fun tryStart(): Boolean = on.compareAndSet(false, true)
    /** Release. Safe to over-call (idempotent). */
    fun finish() { on.set(false) }
    val running: Boolean get() = on.get()
}
