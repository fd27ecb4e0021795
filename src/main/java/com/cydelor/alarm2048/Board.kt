/*
 * Holds a board's id, an optional snapshot string, its score and its move count.
 */
package com.cydelor.alarm2048

data class Board(val id: String, val snapshot: String?, val score: Long, val moves: Int)
