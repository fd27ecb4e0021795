package com.cydelor.alarm2048

import org.json.JSONObject

/** The judge of the page's challenge tasks, reported by `gameDone`. */
object Games {
    val IDS = setOf("math", "pattern")

    /**
     * Rules version 1: `math` {"a","b","answer"} is won when a×b = answer; `pattern`
     * {"shown","entered"} is won when both are equal and non-empty. Anything else is null.
     */
    fun judge(gameId: String, rulesVersion: Int, finalState: JSONObject?): String? = try {
        if (rulesVersion != 1 || finalState == null) null
        else when (gameId) {
            "math" -> "won".takeIf {
                finalState.getLong("a") * finalState.getLong("b") == finalState.getLong("answer") }
            "pattern" -> {
                val shown = finalState.getJSONArray("shown"); val entered = finalState.getJSONArray("entered")
                "won".takeIf { shown.length() > 0 && shown.toString() == entered.toString() }
            }
            else -> null
        }
    } catch (_: Exception) { null }
}
