package com.cydelor.alarm2048.extra

/**
 * The challenge enrollment as delivered to the module: its kind, an optional code hash, an
 * optional NFC hash and the step target.
 */
data class Challenge(
    val kind: String,
    val code: String?,
    val nfc: String?,
    val steps: Int,
)
