/*
 * Builds the widget's time, stage and description text.
 */
package com.cydelor.alarm2048.extra

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Pure text helpers for the widget; no android.* types. */
internal object WidgetText {
    /**
     * A null due time shows --:--, and the 12-hour pattern prints no AM/PM marker.
     */
    fun time(dueAt: Long?, zone: ZoneId, is24: Boolean): String = if (dueAt == null) "--:--"
        else DateTimeFormatter.ofPattern(if (is24) "HH:mm" else "h:mm", Locale.US)
            .format(Instant.ofEpochMilli(dueAt).atZone(zone))

    /**
     * With no active reminder the stage reads as 1, and any stage is clamped to 1..4, so 7 shows
     * as 4.
     */
    fun stage(a: ActiveInfo?) = (a?.stage ?: 1).coerceIn(1, 4)

    fun describe(time: String, stage: Int, active: Boolean) =
        if (active) "Reminder stage $stage" else "Next reminder $time"
}
