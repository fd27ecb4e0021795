/*
 * Holds one alarm's settings; LEGACY sets intensity 3 with follow-ups on and the rest off or null.
 */
package com.cydelor.alarm2048

data class Config(
    val sound: String?,
    val intensity: Int,
    val followUps: Boolean,
    val vibrate: Boolean,
    val tandem: Boolean,
    val fullScreen: Boolean,
    val task: String?
) {
    companion object {
        val LEGACY = Config(null, 3, true, false, false, false, null)
    }
}
