/*
 * Immutable value record grouping an id, due time, revision, state, start and end times, config,
 * puzzle flag and reason.
 */
package com.cydelor.alarm2048

data class Occurrence(
    val id: String,
    val due: Long,
    val rev: Int,
    val state: OccState,
    val startedAt: Long,
    val endedAt: Long,
    val cfg: Config,
    val puzzleSolved: Boolean,
    val reason: String,
)
