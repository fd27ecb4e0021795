package com.cydelor.alarm2048

/** مشخصاتِ بروندادِ یک آلارم: صدا، لرزش، چراغ‌قوه و گفتار. */
data class OutSpec(
    val soundRes: String?, val loop: Boolean, val volume: Int,
    val ramp: Triple<Int, Int, Int>?, val streamBoost: Boolean,
    val vibe: String, val vibeStrength: Int,
    val torch: String, val speak: String?,
)
