/*
 * Forwards stage, idle and refresh events to ExtrasOutputs, and pushes the overlay and webhook
 * settings of enabled entries through ExtrasBridge. Every entry point runs inside safe, so any
 * Throwable is only logged.
 */
package com.cydelor.alarm2048

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.cydelor.alarm2048.extra.ExtrasBridge
import com.cydelor.alarm2048.extra.ExtrasOutputs
import org.json.JSONObject

// 확장기능 배선: 출력 결함이 호출 측을 막지 않도록 모든 진입점에서 Throwable까지 삼킨다
object ExtrasHook {
    private fun safe(f: () -> Unit) { try { f() } catch (e: Throwable) {
        Log.w("MomAlarm", "extras hook failed: $e") } }

    fun onStage(c: Context, occId: String, stage: Int) = safe { ExtrasOutputs.onStage(c, occId, stage) }

    fun onIdle(c: Context) = safe { ExtrasOutputs.onIdle(c) }

    fun refresh(c: Context) = safe { ExtrasOutputs.refresh(c) }

    // 활성 항목의 live 설정을 확장 출력(오버레이, webhook)에 반영한다
    fun sync(c: Context, s: Store) = safe {
        val live = s.entries.filter { it.st.sched?.enabled == true }.mapNotNull { it.live }
        ExtrasBridge.call(c, "extras.overlay.set",
            JSONObject().put("on", live.any {
                // getJSONObject throws when "present" is missing, which safe catches, and the rest
                // of sync is skipped.
                it.getJSONObject("present").optBoolean("overlay") && Settings.canDrawOverlays(c)
            }))
        // 첫 번째 webhook 설정만 사용한다
        val hook = live.firstNotNullOfOrNull { it.optJSONObject("webhook") }
        ExtrasBridge.call(c, "extras.webhook.set",
            JSONObject().put("url", hook?.optString("url") ?: "")
                .put("token", hook?.takeIf { !it.isNull("token") }?.optString("token") ?: ""))
        ExtrasOutputs.refresh(c)
    }
}
