package com.cydelor.alarm2048

/** Persistent per-occurrence alert session. */
data class AlertSession(
  val occId: String,
  val state: AlertState,
  val slot: Int,
  val attempts: Int,
  val lastAt: Long,
  val nextAt: Long,
  val generation: Int,
  val posted: List<Int>,
  val ackAt: Long,
  val tandemStage: Int,
  val soundOn: Boolean,
)
