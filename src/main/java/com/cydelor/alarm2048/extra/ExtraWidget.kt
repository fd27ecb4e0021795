/*
 * Renders a home-screen widget that shows a stage face image and a time string from FaceModel,
 * along with an accessibility description and a tap target that opens the app. Both the system's
 * onUpdate and direct callers of the companion refresh go through one path, which builds a single
 * RemoteViews and pushes it to every placed instance of this widget at once.
 */
package com.cydelor.alarm2048.extra

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.text.format.DateFormat
import android.widget.RemoteViews
import com.cydelor.alarm2048.R
import java.time.ZoneId

/** Optional home-screen widget showing the current face and time. */
class ExtraWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = refresh(c)

    companion object {
        fun refresh(c: Context) {
            // Any failure is ignored silently.
            runCatching {
                val m = AppWidgetManager.getInstance(c)
                val ids = m.getAppWidgetIds(ComponentName(c, ExtraWidget::class.java))
                // runCatching is inline, so this return leaves refresh itself; with no widgets
                // placed, no face state is read and no views are built.
                if (ids.isEmpty()) return
                val face = FaceModel.read(Extras.host, c, ZoneId.systemDefault(), DateFormat.is24HourFormat(c))
                val remote = RemoteViews(c.packageName, R.layout.extra_widget)
                val res = c.resources
                // With no face data the stage falls back to 1 and the time below shows "--:--".
                val stage = face?.stage ?: 1
                // The drawable is looked up by a name built from the stage, so stage 3 resolves
                // the drawable named "stage_face_3".
                val drawable = res.getIdentifier("stage_face_$stage", "drawable", c.packageName)
                remote.setImageViewResource(R.id.extra_face, drawable)
                remote.setTextViewText(R.id.extra_time, face?.time ?: "--:--")
                // Accessibility description for the whole widget.
                remote.setContentDescription(
                    R.id.extra_root,
                    if (face == null) "MOM's 2048 Reminder"
                    else WidgetText.describe(face.time, face.stage, face.active),
                )
                // Tapping the widget opens the app.
                remote.setOnClickPendingIntent(
                    R.id.extra_root,
                    PendingIntent.getActivity(
                        c, 7001, ExtraOpenActivity.intent(c, ExtraOpenActivity.OPEN),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                // All instances receive the same views in one call, so none of them can show a
                // different stage or time.
                m.updateAppWidget(ids, remote)
            }
        }
    }
}
