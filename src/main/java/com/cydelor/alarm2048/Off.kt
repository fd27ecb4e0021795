package com.cydelor.alarm2048

/** نتیجهٔ درخواستِ خاموش‌کردن: قفل با زمانِ باقی‌مانده، بدونِ یادآور، یا موفق با وضعیتِ تازه. */
sealed class Off {
    /**
     * remainingMs is milliseconds left before turning off is allowed.
     */
    data class Locked(val remainingMs: Long) : Off()

    object NoReminder : Off()

    data class Ok(val state: State) : Off()
}
