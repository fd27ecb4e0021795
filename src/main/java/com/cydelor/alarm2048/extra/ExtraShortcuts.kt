package com.cydelor.alarm2048.extra

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import com.cydelor.alarm2048.R

/**
 * Launcher shortcuts onto [ExtraOpenActivity]: the board and a new reminder always, the quick
 * reminder only once a reminder has been confirmed (shown by a confirmed save, hidden when a
 * quick reminder finds none).
 */
object ExtraShortcuts {
    private const val QUICK_MINUTES = 10

    private fun sm(c: Context) = c.getSystemService(ShortcutManager::class.java)

    private fun info(c: Context, id: String, label: Int, mode: String, minutes: Int = 0) =
        ShortcutInfo.Builder(c, id)
            .setShortLabel(c.getString(label))
            .setIcon(Icon.createWithResource(c, R.drawable.extra_ic_tile))
            .setIntent(ExtraOpenActivity.intent(c, mode, minutes))
            .build()

    private fun base(c: Context) = listOf(
        info(c, "board", R.string.extra_sc_board, ExtraOpenActivity.BOARD),
        info(c, "new", R.string.extra_sc_new, ExtraOpenActivity.OPEN),
    )

    private fun quick(c: Context) =
        info(c, "quick", R.string.extra_sc_quick, ExtraOpenActivity.QUICK, QUICK_MINUTES)

    /** Adds all three; ones already present are updated. */
    fun showQuick(c: Context) {
        sm(c).addDynamicShortcuts(base(c) + quick(c))
    }

    fun hideQuick(c: Context) = sm(c).removeDynamicShortcuts(listOf("quick"))

    /** Rewrites board and new; quick stays only if it is already there. */
    fun refresh(c: Context) {
        val m = sm(c)
        val keep = m.dynamicShortcuts.any { it.id == "quick" }
        m.setDynamicShortcuts(if (keep) base(c) + quick(c) else base(c))
    }
}
