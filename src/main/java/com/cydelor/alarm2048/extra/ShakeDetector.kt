/*
 * Counts shakes from raw accelerometer samples.
 */
package com.cydelor.alarm2048.extra

import android.hardware.SensorManager
import kotlin.math.sqrt

/** Threshold-crossing accelerometer detector. Pure: samples in, shake count out. */
class ShakeDetector(
    private val thresholdG: Float = 2.7f,
    private val gapMs: Long = 500,
) {
    var count = 0
        private set
    private var last = Long.MIN_VALUE

    fun onSample(tMs: Long, x: Float, y: Float, z: Float): Boolean {
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        // Magnitude is in g. A sample at 2.7 g or more counts unless it falls within gapMs of the
        // last counted one, so samples at 0 and 400 ms count once.
        if (g < thresholdG || (last != Long.MIN_VALUE && tMs - last < gapMs)) return false
        last = tMs
        count++
        return true
    }
}
