package com.cydelor.alarm2048

/**
 * What the engine wants applied: the new state, the notification to post
 * and the ids to cancel.
 */
data class Post(
    val state: State,
    val notifId: Int,
    val cancelIds: List<Int>,
    val visibleCount: Int,
    val nextAt: Long,
    val stage: Int,
    val ringMs: Long,
    val post: Boolean = true,
)
