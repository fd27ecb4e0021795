package com.cydelor.alarm2048.extra

import android.content.Context
import java.time.ZoneId

/** Bridge: [ExtrasHost] -> [WidgetText] inputs for the given zone. Any host failure yields null. */
object FaceModel {
    /**
     * Time falls back from the active due time to the next one, and shows "--:--" when neither
     * exists.
     */
    fun read(host: ExtrasHost?, ctx: Context, zone: ZoneId, is24: Boolean): Face? {
        host ?: return null
        return try {
            val a = host.active(ctx)
            val n = host.next(ctx)
            Face(
                stage = WidgetText.stage(a),
                time = WidgetText.time(dueAt = a?.dueAt ?: n?.dueAt, zone, is24),
                active = a != null,
            )
        } catch (e: Throwable) {
            // Any host failure yields no face at all rather than partial data.
            null
        }
    }
}
