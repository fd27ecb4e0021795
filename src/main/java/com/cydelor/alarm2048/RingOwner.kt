/*
 * Identifies the ring RingService is playing; set when a ring starts and cleared on release.
 */
package com.cydelor.alarm2048

data class RingOwner(val rem: String, val occ: String, val gen: Int)
