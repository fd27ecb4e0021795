package com.cydelor.alarm2048.extra

/** Render inputs: stage, formatted time, and whether a reminder is active. */
data class Face(val stage: Int, val time: String, val active: Boolean)
