/*
 * Contract the extras use to reach the host app for active and next reminders, quick alarms,
 * opening the app, check-ins and challenges.
 */
package com.cydelor.alarm2048.extra

import android.content.Context
import org.json.JSONException

interface ExtrasHost {
    fun active(ctx: Context): ActiveInfo?
    fun next(ctx: Context): NextInfo?
    @Throws(JSONException::class)
    fun createQuick(ctx: Context, minutesFromNow: Int): String?
    fun openApp(ctx: Context, occId: String?)
    fun checkIn(ctx: Context, occId: String, kind: String, proof: String): Boolean
    fun challengeFor(ctx: Context, occId: String): Challenge?
}
