package com.cydelor.alarm2048.extra

/**
 * Module-neutral view of the active occurrence: its id, its reminder, the current stage and
 * when it is due.
 */
data class ActiveInfo(
    val occId: String,
    val reminderId: String,
    val stage: Int,
    val dueAt: Long,
)
