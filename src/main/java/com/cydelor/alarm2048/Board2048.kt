package com.cydelor.alarm2048

import org.json.JSONObject

/**
 * Judges a board snapshot shared with the page: the JSON text
 * {"schema":"goon-tier-v1","cells":[16 ints]}, row-major 4×4, 0 = empty, tier t shows 2^(t−1).
 * Null or malformed text is neither a win nor a loss.
 */
object Board2048 {
    private fun cells(snapshot: String?): IntArray? = try {
        val j = JSONObject(snapshot ?: return null)
        val a = j.getJSONArray("cells")
        if (j.getString("schema") != Cfg.BOARD_SCHEMA || a.length() != 16) null else IntArray(16) { a.getInt(it) }
    } catch (_: Exception) { null }

    /** A cell at or above the winning tier. */
    fun hasWin(snapshot: String?): Boolean = cells(snapshot)?.any { it >= Cfg.WIN_TIER } == true

    /** No empty cell and no two orthogonal neighbours equal. */
    fun isLoss(snapshot: String?): Boolean {
        val c = cells(snapshot) ?: return false
        return (0 until 16).none { i ->
            c[i] == 0 || (i % 4 < 3 && c[i] == c[i + 1]) || (i < 12 && c[i] == c[i + 4])
        }
    }
}
