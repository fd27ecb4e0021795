/*
 * Records one sent alert with its occurrence, time, stage, kind, result and dismissal time.
 */
package com.cydelor.alarm2048

data class Delivery(
    val id: Int,
    val occId: String,
    val at: Long,
    val stage: Int,
    val kind: String,
    val result: String,
    val dismissedAt: Long
)
