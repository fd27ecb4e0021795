package com.cydelor.alarm2048

/** Lifecycle state of an alert session. */
enum class AlertState {
  /** nothing to deliver yet */
  READY,
  /** alert is live */
  ALERTING,
  /** handled */
  ACKNOWLEDGED,
  /** dismissed or ended */
  SILENCED,
}
