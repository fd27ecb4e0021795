/*
 * Holds alarm timing and limits, builds occurrence and board ids, and maps elapsed time to a ring
 * slot and its stage.
 */
package com.cydelor.alarm2048

object Cfg {
    const val BOARD_SCHEMA = "goon-tier-v1"
    val STAGES_S = longArrayOf(0, 300, 480, 540)
    const val FOLLOW_MS = 30_000L
    const val RING_MAX_MS = 20_000L
    const val LATE_FIRE_MS = 120L * 60 * 1000
    const val OFF_LOCK_MS = 9L * 60 * 1000
    const val EMERGENCY_HOLD_MS = 2_500L
    const val MAX_DELIVERIES = 24
    const val MAX_VISIBLE = 3
    const val LABEL_MAX = 500
    const val WIN_VALUE = 2048
    const val WIN_TIER = 12
    const val LONG_NAME = "MOM's: 2048 Reminder"
    const val FALLBACK_SOUND = "adhd_air_horn"

    val SOUNDS = linkedMapOf(
        "adhd_air_horn" to "Air Horn",
        "adhd_train_horn" to "Train Horn",
        "adhd_industrial_buzzer" to "Industrial Buzzer",
        "adhd_crash_alarm" to "Crash Alarm"
    )

    fun occId(rem: String, due: Long) = if (rem == "daily") "occ-$due" else "occ-$rem-$due"
    fun boardId(rem: String, due: Long) = if (rem == "daily") "b1-$due" else "b1-$rem-$due"

    /**
     * Slots 0 to 3 use STAGES_S seconds, and each later slot adds FOLLOW_MS, so slot 4 is at
     * 570000 ms and slot 5 at 600000 ms.
     */
    fun offsetMs(n: Int): Long =
        if (n < STAGES_S.size) STAGES_S[n] * 1000
        else STAGES_S.last() * 1000 + (n - STAGES_S.size + 1) * FOLLOW_MS

    /**
     * Returns the last slot whose offset is at or before elapsed, so 600000 ms gives slot 5.
     */
    fun slotAt(elapsed: Long): Int {
        var n = 0
        while (offsetMs(n + 1) <= elapsed) n++
        return n
    }

    /**
     * Every slot past the last stage stays at stage 3.
     */
    fun stageOf(slot: Int): Int = minOf(slot, STAGES_S.size - 1)
}
