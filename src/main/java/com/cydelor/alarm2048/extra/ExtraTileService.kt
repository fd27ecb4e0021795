package com.cydelor.alarm2048.extra

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.cydelor.alarm2048.R

/** Quick-settings tile: active while a reminder is active; a tap opens the app. */
class ExtraTileService : TileService() {

    override fun onStartListening() {
        val t = qsTile ?: return
        t.label = getString(R.string.extra_tile_label)
        t.icon = Icon.createWithResource(this, R.drawable.extra_ic_tile)
        t.state = if (hostCall { it.active(this) } != null) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.updateTile()
    }

    /** The flag is what ExtrasCaps reports for the tile. */
    override fun onTileAdded() = ExtrasStore.setFlag(this, "tile.added", true)
    override fun onTileRemoved() = ExtrasStore.setFlag(this, "tile.added", false)

    override fun onClick() {
        val i = ExtraOpenActivity.intent(this, ExtraOpenActivity.OPEN)
        // Targeting API 34, the Intent variant throws there, so 34+ gets a PendingIntent.
        if (Build.VERSION.SDK_INT >= 34) startActivityAndCollapse(
            PendingIntent.getActivity(this, 7002, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
        else @Suppress("DEPRECATION") startActivityAndCollapse(i)
    }

    companion object {
        /** Asks the system to rebind the tile, which redraws it in onStartListening. */
        fun refresh(c: Context) {
            try {
                TileService.requestListeningState(c, ComponentName(c, ExtraTileService::class.java))
            } catch (_: Throwable) {
            }
        }
    }
}
