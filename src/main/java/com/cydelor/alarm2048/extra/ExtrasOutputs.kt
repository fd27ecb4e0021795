/*
 * Pushes reminder state to every output. onStage refreshes the surfaces, shows the overlay and
 * fires the webhook, while onIdle clears and hides, and both swallow every Throwable.
 */
package com.cydelor.alarm2048.extra

import android.content.Context

internal object ExtrasOutputs {
    fun onStage(ctx: Context, occId: String, stage: Int) {
        try {
            refresh(ctx)
            ExtraOverlay.show(ctx, stage)
            val marker = "$occId:$stage"
            // The stored marker makes the webhook fire once per occurrence and stage, so a repeat
            // for a1:2 is skipped, and onIdle clears it so the pair can fire again.
            if (ExtrasStore.get(ctx, "webhook.sent") != marker) {
                ExtrasStore.put(ctx, "webhook.sent", marker)
                // Due time comes from the host's active info for this occurrence; 0 when unknown.
                val rangAt = hostCall { h -> h.active(ctx)?.takeIf { it.occId == occId }?.dueAt } ?: 0L
                ExtraWebhook.fire(ctx, occId, stage, rangAt)
            }
        } catch (e: Throwable) {}
    }

    fun onIdle(ctx: Context) {
        try {
            ExtrasStore.put(ctx, "webhook.sent", null)
            ExtraOverlay.hide(ctx)
            refresh(ctx)
        } catch (e: Throwable) {}
    }

    fun refresh(ctx: Context) {
        ExtraWidget.refresh(ctx)
        ExtraTileService.refresh(ctx)
        ExtraShortcuts.refresh(ctx)
    }
}
