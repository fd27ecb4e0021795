/*
 * Tells RingService what Outputs should play, and maxMs, which sizes its wake lock and hard ring
 * cap.
 */
package com.cydelor.alarm2048

data class RingPlan(val spec: OutSpec, val full: Boolean, val maxMs: Long, val rem: String, val occ: String)
