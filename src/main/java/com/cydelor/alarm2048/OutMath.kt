package com.cydelor.alarm2048

/** هستهٔ خالصِ محاسبهٔ بروندادها — بدون شیِ اندروید. */
object OutMath {
    /**
     * Durations in ms, starting with an off delay and then alternating on/off to match
     * amplitudes(); unknown names return null.
     */
    fun vibeTimings(p: String): LongArray? = when (p) {
        "pulse" -> longArrayOf(0, 700, 400)
        "heartbeat" -> longArrayOf(0, 120, 100, 120, 700)
        "sos" -> longArrayOf(0, 200,100, 200,100, 200, 300, 600,100, 600,100, 600, 300, 200,100, 200,100, 200, 1000)
        "rapid" -> longArrayOf(0, 150, 100)
        "wave" -> longArrayOf(0, 200,150, 400,150, 600,150, 400,150, 200, 500)
        else -> null
    }
    /** amplitude هر بازه: اندیس‌های فرد (روشن) به نسبتِ strength، اندیس‌های زوج (خاموش) صفر. */
    fun amplitudes(t: LongArray, strength: Int): IntArray =
        IntArray(t.size) { i -> if (i % 2 == 1) (255 * strength.coerceIn(1, 100) / 100).coerceAtLeast(1) else 0 }

    /** ضریبِ بلندا در لحظه؛ با ramp، از first به second در طولِ third ثانیه، محدود به volume. */
    fun gain(volume: Int, ramp: Triple<Int, Int, Int>?, elapsedMs: Long): Float {
        // Volume is clamped to 0..100 and caps every result.
        val cap = volume.coerceIn(0, 100) / 100f
        if (ramp == null) return cap
        // Ramp progress from 0 to 1. For example, ramp (20,100,10) at 5000 ms gives 0.5.
        val f = (elapsedMs / (ramp.third.toFloat() * 1000f)).coerceIn(0f, 1f)
        // Continuing that example: level 60 at volume 80 gives 60*0.8/100 = 0.48.
        return ((ramp.first + (ramp.second - ramp.first) * f).coerceIn(0f, 100f) * cap) / 100f
    }

    /** بازگرداندنِ بلندا فقط وقتی که مقدارِ کنونی هنوز همان مقدارِ تنظیم‌شدهٔ ما باشد. */
    fun shouldRestore(current: Int, set: Int) = current == set
}
