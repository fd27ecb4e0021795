/*
 * Possible results of an apply: needs confirmation, success, lockout with remaining milliseconds,
 * or bad sound.
 */
package com.cydelor.alarm2048

sealed class Applied {
  object NeedsConfirm : Applied()
  data class Ok(val state: State, val resume: Boolean) : Applied()
  data class Locked(val remainingMs: Long) : Applied()
  object BadSound : Applied()
}
