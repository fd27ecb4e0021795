package com.cydelor.alarm2048

/**
 * PendingIntent identity URIs under the mom2048 scheme.
 */
object PIds {
    /**
     * A distinct data URI per reminder and occurrence keeps PendingIntents from matching one
     * another.
     */
    fun due(rem: String) = "mom2048://due/$rem"

    fun repeat(rem: String, occ: String) = "mom2048://repeat/$rem/$occ"

    fun dismissed(rem: String, occ: String, nid: Int) = "mom2048://dismissed/$rem/$occ/$nid"

    fun open(rem: String, occ: String, code: Int) = "mom2048://open/$rem/$occ/$code"

    fun direct(rem: String) = "mom2048://direct/$rem"

    /** Disjoint notification-id spaces: slot * 100000 + local id. */
    fun nid(slot: Int, local: Int) = slot * 100_000 + local
}
