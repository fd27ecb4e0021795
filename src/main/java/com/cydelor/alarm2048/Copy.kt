/*
 * Turns a raw label into notification text: runs of whitespace and control characters become one
 * space, a blank label falls back to a default, long labels are cut, and the stage picks the
 * wording.
 */
package com.cydelor.alarm2048

object Copy {
    const val FALLBACK = "Your reminder"
    const val PUBLIC = "A reminder is waiting."
    const val TITLE = "MOM's: 2048 Reminder"
    const val PREVIEW = 80
    private val WS = Regex("[\\s\\p{Z}\\p{Cc}]+")

    fun label(raw: String?): String {
        val l = (raw ?: "").replace(WS, " ").trim()
        return l.ifEmpty { FALLBACK }
    }

    fun preview(raw: String?): String {
        val l = label(raw)
        if (l.codePointCount(0, l.length) <= PREVIEW) return l
        // Keeps 79 code points so the added ellipsis makes 80, and counting code points keeps
        // surrogate pairs whole.
        val end = l.offsetByCodePoints(0, PREVIEW - 1)
        return l.substring(0, end).trimEnd() + "…"
    }

    fun text(stage: Int, raw: String?): String {
        val l = preview(raw)
        return when (stage) {
            0 -> "Reminder: “$l”."
            1 -> "Still waiting: “$l”."
            2 -> "Did you forget about “$l”?"
            else -> "Still pending: “$l”. Finish the game or open Settings to turn this alarm off."
        }
    }
}
