package com.cydelor.alarm2048

/**
 * A scheduled reminder: time of day, recurrence, resolved config and confirmation settings.
 * [enabled] defaults to true.
 */
data class Schedule(
    val id: String, val hour: Int, val minute: Int, val rev: Int,
    val nextDue: Long, val armed: Boolean,
    val recur: String,
    val cfg: Config,
    val cfgRev: Int,
    val conf: Confirmation?,
    val enabled: Boolean = true,
)
