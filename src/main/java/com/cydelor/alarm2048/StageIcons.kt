package com.cydelor.alarm2048

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * The switched app icons: one launcher alias per escalation stage, and the enabled one tracks the
 * stage. While the UI is visible a flip is deferred to flush() instead of applied at once.
 * Stage 0 shows MainActivity too.
 */
object StageIcons {
    @Volatile var visible = false
    val ALIASES = arrayOf("MainActivity", "LauncherStage2", "LauncherStage3", "LauncherStage4")
    /**
     * -1 means nothing is pending. Only the last requested stage is kept.
     */
    @Volatile private var deferred = -1   // non-negative = a flip was requested while visible (last wins)

    /** The component-enable plan for `enabled.size` aliases and desired active stage `stage`:
     *  first the active index enabled, then every other enabled one disabled, so at least one
     *  alias stays enabled at every step. Empty = already in the desired state. Pure. */
    fun plan(enabled: List<Boolean>, stage: Int): List<Pair<Int, Boolean>> {
        // Exactly one alias, the wanted one, is already enabled. For example, [T,F,F,F] at stage 0
        // gives an empty plan, and [T,F,T,F] at stage 2 gives (2,on),(0,off).
        if (enabled.indices.all { enabled[it] == (it == stage) }) return emptyList()
        return listOf(stage to true) +
            (enabled.indices.filter { it != stage && enabled[it] }.map { it to false })
    }

    /** Reconcile the active launcher icon with `stage`. If the UI is visible the flip is
     *  deferred to flush(); otherwise it applies now. */
    fun sync(c: Context, stage: Int) {
        if (visible) deferred = stage else apply(c, stage)
    }

    /** Apply any deferred flip. */
    fun flush(c: Context) {
        // Clear before applying, so a second flush with no new sync does nothing.
        val s = deferred; deferred = -1
        if (s >= 0) apply(c, s)
    }

    private fun apply(c: Context, stage: Int) {
        val pm = c.packageManager
        // DEFAULT counts as enabled only for the first alias (MainActivity).
        val enabled = ALIASES.indices.map { i ->
            val s = pm.getComponentEnabledSetting(componentAt(c, i))
            // DEFAULT means the manifest setting, which is treated as enabled only for
            // MainActivity.
            s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                (s == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && i == 0)
        }
        // Out-of-range stages are clamped. For example, 7 becomes 3 and -1 becomes 0.
        for ((i, on) in plan(enabled, stage.coerceIn(0, ALIASES.size - 1))) {
            // DONT_KILL_APP keeps the process running while the component changes.
            pm.setComponentEnabledSetting(componentAt(c, i),
                if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
        }
    }

    private fun componentAt(c: Context, i: Int) = ComponentName(c.packageName, "${c.packageName}.${ALIASES[i]}")
}
