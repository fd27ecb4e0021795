/*
 * Id and due time in epoch milliseconds, as WidgetText reads it, of the next reminder.
 */
package com.cydelor.alarm2048.extra

data class NextInfo(val reminderId: String, val dueAt: Long)
