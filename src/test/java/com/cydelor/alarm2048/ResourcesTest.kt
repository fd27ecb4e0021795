/*
 * Robolectric checks of how the app uses Android resources and components. They cover resource ids
 * against their names, playback and the hard stop in the ring service, the launcher alias that
 * follows the alarm stage, and the home-screen widget. Rings are driven through Kit.confirmed and
 * Kit.ring, then the shadows of MediaPlayer, PackageManager and AppWidgetManager are inspected.
 */
package com.cydelor.alarm2048

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.cydelor.alarm2048.extra.ExtraOpenActivity
import com.cydelor.alarm2048.extra.ExtraWidget
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app get() = Kit.app

    @Before fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** The host's part: media info for a raw sound, keyed by its place in the apk as Sounds.open opens it. */
    private fun media(name: String, ms: Int = 0): DataSource {
        // Naming each source by its offset makes DataSource equality depend only on where the
        // sound lies, not on which descriptor opened it, so the later comparison with the player's
        // source holds.
        DataSource.setFileDescriptorTransform { _, offset -> "raw@$offset" }
        val ds = app.resources.openRawResourceFd(app.resources.getIdentifier(name, "raw", app.packageName))
            .use { DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length) }
        // With ms left at 0 the call only builds the key for a comparison and registers no media.
        if (ms > 0) ShadowMediaPlayer.addMediaInfo(ds, MediaInfo(ms, 0))
        return ds
    }

    @Test fun everyRIdResolvesToTheResourceOfItsName() {
        // Reads each field of every nested class statically. Each id must resolve back to an entry
        // with the field's name, and its type name must equal the nested class's simple name.
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val id = f.getInt(null)
            assertEquals("${type.simpleName}.${f.name}", f.name, app.resources.getResourceEntryName(id))
            assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
        }
    }

    @Test fun ringServicePlaysTheStageSoundUntilTheHardCap() {
        Kit.launch()
        // Each sound is given 60 s of media, so it would still be playing when the service's own
        // limit ends it.
        Rem.SOUNDS.values.forEach { media(it, 60_000) }
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, sp -> players.add(sp) }
        Kit.confirmed(Kit.rem("s"))
        Kit.ring("s", 6 * 60_000L)  // stage 2: the train horn
        val i = shadowOf(app).nextStartedService
        assertEquals(RingService::class.java.name, i.component!!.className)
        // The service is built from the exact intent the ring started, so its ms extra is the
        // limit under test.
        Robolectric.buildService(RingService::class.java, i).create().startCommand(0, 1)
        val mp = players.single()
        assertEquals(media("adhd_train_horn"), mp.dataSource)
        assertTrue(mp.isReallyPlaying)
        assertTrue(Engine.load(app).find("s")!!.st.ses.soundOn)
        // The player must still run 100 ms before the ms extra elapses. The last 100 ms must end
        // it, clear soundOn in the store and clear RingService.owner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i.getLongExtra("ms", 0) - 100))
        assertTrue(mp.isReallyPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(ShadowMediaPlayer.State.END, mp.state)
        assertFalse(Engine.load(app).find("s")!!.st.ses.soundOn)
        assertNull(RingService.owner)
    }

    @Test fun stageChangeSwitchesTheLauncherAlias() {
        Kit.launch().pause().stop()  // the user has left the app
        // Reads the enabled state of a component named after the package plus the alias.
        fun enabled(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.$alias"))
        Kit.confirmed(Kit.rem("i"))
        // Six minutes past due puts the ring at stage 2, which enables LauncherStage2 and disables
        // the MainActivity entry. An emergency stop on that occurrence switches them back.
        val occ = Kit.ring("i", 6 * 60_000L)
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled("LauncherStage2"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabled("MainActivity"))
        Engine.emergency(app, occ.id)
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled("MainActivity"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabled("LauncherStage2"))
    }

    @Test fun widgetShowsFaceAndTimeAndOpensTheApp() {
        Kit.launch()
        // The 24-hour format is forced so the expected HH:mm text does not depend on the host's
        // setting.
        ShadowSettings.set24HourTimeFormat(true)
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val wid = awm.createWidget(ExtraWidget::class.java, R.layout.extra_widget)
        Kit.confirmed(Kit.rem("w"))
        val occ = Kit.ring("w", 9 * 60_000L)  // stage 4
        // refresh posts the update, and idle lets it reach the widget host before the views are
        // read.
        ExtraWidget.refresh(app)
        Kit.idle()
        val v = awm.getViewFor(wid)
        assertEquals(R.drawable.stage_face_4,
            shadowOf(v.findViewById<ImageView>(R.id.extra_face).drawable).createdFromResId)
        // The widget shows the occurrence's due instant in the default zone, not the current time.
        assertEquals(DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(occ.due).atZone(ZoneId.systemDefault())),
            v.findViewById<TextView>(R.id.extra_time).text.toString())
        assertEquals("Reminder stage 4", v.contentDescription)
        // performClick returns true only when a click handler is attached; the click must open
        // ExtraOpenActivity in its OPEN mode.
        assertTrue(v.performClick())
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ExtraOpenActivity::class.java.name, open.component!!.className)
        assertEquals(ExtraOpenActivity.OPEN, open.getStringExtra("mode"))
    }
}
