/*
 * A stand-in host, not part of the app: `mvn -B test -Pstart -Dport=8048` (profile `start` in
 * pom.xml) starts the app under Robolectric as Android would and keeps it running until Ctrl-C.
 * It does the system's part and prints a line for each thing it does: the launcher, the
 * ActivityManager (activities, services, document pickers, permission dialogs), the AlarmManager,
 * the status bar, media lengths and, with StartPage.kt, the WebView. It is a JUnit class only so
 * that Robolectric runs it; the normal `mvn -B test` neither compiles nor runs it.
 */
package com.cydelor.alarm2048

import android.Manifest
import android.app.*
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebResourceRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.io.*
import java.time.Duration
import java.time.Instant
import java.util.*
import java.util.concurrent.TimeUnit

/** Robolectric has no full-screen-intent access check: here it follows the granted permission. */
@Implements(NotificationManager::class)
class StartNotifications : ShadowNotificationManager() {
    @Implementation
    fun canUseFullScreenIntent() = RuntimeEnvironment.getApplication()
        .checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartWebView::class, StartNotifications::class, StartImageReader::class, StartCaptureSession::class,
    StartTileService::class])
class StartApp {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, "com.cydelor.alarm2048.MainActivity")
    private var ctl: ActivityController<AlarmActivity>? = null
    /** The app's other screens, newest last, over the alarm screen. */
    private val others = ArrayList<ActivityController<out Activity>>()
    private val dev = StartDevice(this)
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var shown = emptyMap<String, Notification>()
    private val asked = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private val playing = Collections.newSetFromMap(WeakHashMap<android.media.MediaPlayer, Boolean>())
    private val file = File("target/moms-2048-reminders.json").absoluteFile
    private val doc = Uri.parse("content://com.cydelor.alarm2048.host/moms-2048-reminders.json")

    @Test fun run() {
        say("ActivityManager", "process started: ${app.javaClass.name}.onCreate ran")
        grant(); sounds(); dev.setUp()
        StartPage.start(Integer.getInteger("port", 8048), ::asset, ::post, ::back, dev::command)
        launch(launcher)
        var last = System.nanoTime()
        while (true) {
            StartPage.main.poll(50, TimeUnit.MILLISECONDS)?.let(::safely)
            while (true) safely(StartPage.main.poll() ?: break)
            safely { if (!dev.off) alarms(); services(); activities(); statusBar(); dev.watch() }
            val now = System.nanoTime()
            safely { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last)) }
            last = now
        }
    }

    /** What a device user grants so that alarms can ring. */
    private fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT)
        say("PackageManager", "granted POST_NOTIFICATIONS, USE_FULL_SCREEN_INTENT")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        say("AlarmManager", "exact alarms allowed")
        say("host", "canNotify=${Engine.canNotify(app)} canExact=${Engine.canExact(app)} canFullScreen=${Engine.canFullScreen(app)}")
    }

    /** Each raw sound plays for the length of its .ogg (Robolectric's player keys it by offset). */
    private fun sounds() {
        DataSource.setFileDescriptorTransform { _, off -> "raw@$off" }
        for (f in R.raw::class.java.fields) {
            val off = app.resources.openRawResourceFd(f.getInt(null)).use { it.startOffset }
            val ms = oggMs(File("src/main/res/raw/${f.name}.ogg").readBytes())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("raw@$off"), ShadowMediaPlayer.MediaInfo(ms, 0).apply {
                scheduleEventAtOffset(1) { mp, _ -> if (playing.add(mp)) say("media", "raw/${f.name}.ogg plays ($ms ms${if (mp.isLooping) ", looping" else ""})") }
                // Robolectric's player posts a looping sound's next round twice (doubling each round):
                // here one round follows another, until Outputs.stop or release.
                scheduleEventAtOffset(ms) { mp, smp -> if (mp.isLooping) { smp.doStop()
                    Handler(Looper.getMainLooper()).post { if (smp.state == ShadowMediaPlayer.State.STARTED) smp.doStart() } } }
            })
            say("media", "raw/${f.name}.ogg lasts $ms ms")
        }
    }

    /** An Ogg Vorbis length: the last page's granule position / the identification header's rate. */
    private fun oggMs(b: ByteArray): Int {
        fun le(i: Int, n: Int) = (n - 1 downTo 0).fold(0L) { a, k -> a shl 8 or (b[i + k].toLong() and 0xFF) }
        val rate = le(27 + (b[26].toInt() and 0xFF) + 12, 4)
        return (le(String(b, Charsets.ISO_8859_1).lastIndexOf("OggS") + 6, 8) * 1000 / rate).toInt()
    }

    private fun launch(i: Intent): AlarmActivity? {
        if (dev.off || dev.locked) { say("ActivityManager", "AlarmActivity isn't started: the device is ${if (dev.off) "off" else "locked"}"); return null }
        val c = Robolectric.buildActivity(AlarmActivity::class.java, i).setup(); ctl = c
        say("ActivityManager", "${i.component?.shortClassName}${ex(i)} → AlarmActivity created, started, resumed; " +
            "its WebView loads ${shadowOf(ShadowWebViewCompat.view).lastLoadedUrl}")
        return c.get()
    }

    fun alarmScreen() = ctl?.get()
    fun screens() = others.map { it.get() }

    /** Power off: every activity and service of the app ends. */
    fun endAll() {
        (others.reversed() + listOfNotNull(ctl)).forEach { it.pause().stop().destroy(); say("ActivityManager", "${it.get().javaClass.simpleName} destroyed") }
        others.clear(); ctl = null
        services.forEach { (k, c) -> stop(k, c, "ends") }; services.clear()
    }

    /** A page request, answered by the activity's own WebViewClient (its asset loader). */
    private fun asset(path: String): Pair<String, ByteArray>? {
        if (ctl == null && launch(launcher) == null) return null
        val web = ShadowWebViewCompat.view!!
        val r = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://appassets.androidplatform.net$path")
            override fun isForMainFrame() = path.endsWith(".html")
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        say("WebView", "GET $path → ${r?.mimeType ?: "none (404)"}")
        return r?.let { it.mimeType to it.data.use { d -> d.readBytes() } }
    }

    private fun post(text: String, replies: MutableList<String>) {
        if (ctl == null && launch(launcher) == null) return
        ShadowWebViewCompat.send(text, replies)
    }

    @Suppress("DEPRECATION")
    private fun back() { val a = (others.lastOrNull() ?: ctl)?.get() ?: return; say("system", "Back (Escape in the page)"); a.onBackPressed() }

    /** Delivers each alarm whose time has come by sending its PendingIntent. */
    private fun alarms() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (a in am.scheduledAlarms) {
            val rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP
            if (a.triggerAtTime > (if (rtc) System.currentTimeMillis() else SystemClock.elapsedRealtime())) continue
            if (a !in am.scheduledAlarms) continue
            val i = a.operation?.let { shadowOf(it).savedIntent }
            say("AlarmManager", "alarm of ${if (rtc) Instant.ofEpochMilli(a.triggerAtTime) else "${a.triggerAtTime} ms"}: " +
                "sends ${i?.action} ${i?.data ?: ""}${i?.let(::ex) ?: ""}")
            am.fireAlarm(a)
        }
    }

    /** Runs the services the app starts and stops, and ends those that stopped themselves. */
    private fun services() {
        val sa = shadowOf(app)
        services.entries.removeIf { (k, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) stop(k, c, "stopped itself") } }
        while (true) {
            val i = sa.nextStoppedService ?: break; val k = i.component?.className
            services.remove(k)?.let { stop(k, it, "stopService") } ?: say("ActivityManager", "stopService $k: not running")
        }
        while (true) {
            val i = sa.nextStartedService ?: break; val k = i.component!!.className
            say("ActivityManager", "startService $k${ex(i)}")
            val c = services[k]
            if (c != null) c.withIntent(i).startCommand(0, ++startId)
            else services[k] = Robolectric.buildService(Class.forName(k).asSubclass(Service::class.java), i).create()
                .startCommand(0, ++startId)
        }
    }

    private fun stop(k: String?, c: ServiceController<out Service>, why: String) {
        val s = shadowOf(c.get()); c.destroy()
        say("ActivityManager", "$k $why → onDestroy")
        // Its foreground notice goes with it, as on a device.
        if (s.lastForegroundNotificationId != 0 && !s.isForegroundStopped)
            app.getSystemService(NotificationManager::class.java).cancel(s.lastForegroundNotificationId)
    }

    /** Activities the app starts, permission dialogs, and the end of finished activities. */
    private fun activities() {
        if (others.removeIf { c -> c.get().isFinishing.also { if (it) {
            c.pause().stop().destroy(); say("ActivityManager", "${c.get().javaClass.simpleName} finished → destroyed") } } } && others.isEmpty())
            ctl?.restart()?.resume()?.also { say("ActivityManager", "AlarmActivity restarted, resumed") }
        ctl?.takeIf { it.get().isFinishing }?.let {
            it.pause().stop().destroy(); ctl = null
            say("ActivityManager", "AlarmActivity finished → destroyed (a page load opens the launcher again)")
        }
        for (a in screens() + listOfNotNull(ctl?.get())) shadowOf(a).lastRequestedPermission?.takeIf { asked.add(it) }?.let { p ->
            shadowOf(app).grantPermissions(*p.requestedPermissions)
            say("permission dialog", "the user allows ${p.requestedPermissions.joinToString()}")
            a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size))
        }
        val sa = shadowOf(app)
        while (true) {
            val r = sa.nextStartedActivityForResult ?: break; val i = r.intent
            val c = ctl
            when {
                i.component?.className == AlarmActivity::class.java.name ->
                    if (c == null) launch(i) else if (!dev.locked) {
                        // A resumed activity is paused for its new intent and resumed after it.
                        say("ActivityManager", "new intent → AlarmActivity${ex(i)}")
                        if (others.isEmpty()) c.pause().newIntent(i).resume() else c.newIntent(i)
                    }
                i.action == Intent.ACTION_CREATE_DOCUMENT || i.action == Intent.ACTION_OPEN_DOCUMENT -> pick(i)
                i.action == android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> {
                    ShadowSettings.setCanDrawOverlays(true)
                    say("overlay permission screen", "the user allows drawing over other apps and goes back")
                    c?.pause()?.resume()
                }
                i.component?.packageName == app.packageName && !dev.locked -> open(i)
                i.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {}  // its dialog is answered above
                else -> say("ActivityManager", "startActivity $i: not opened here")
            }
        }
        sa.clearNextStartedActivities()
    }

    /** Another screen of the app opens over the alarm screen, which pauses and stops under it. */
    private fun open(i: Intent) {
        val c = Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup()
        say("ActivityManager", "startActivity ${i.component!!.shortClassName}${ex(i)} → created, started, resumed")
        if (c.get().isFinishing) return c.pause().stop().destroy().let { say("ActivityManager", "${c.get().javaClass.simpleName} finished → destroyed") }
        if (others.isEmpty()) ctl?.pause()?.stop()?.also { say("ActivityManager", "AlarmActivity paused, stopped") }
        others += c
    }

    /** The document picker: saves to and opens the one file target/moms-2048-reminders.json. */
    private fun pick(i: Intent) {
        val a = ctl?.get() ?: return
        val create = i.action == Intent.ACTION_CREATE_DOCUMENT
        val ok = create || file.exists()
        if (create) shadowOf(a.contentResolver).registerOutputStreamSupplier(doc) { FileOutputStream(file) }
        else if (ok) shadowOf(a.contentResolver).registerInputStreamSupplier(doc) { FileInputStream(file) }
        say("document picker", if (create) "saves to $file" else if (ok) "opens $file" else "$file is missing → cancelled")
        shadowOf(a).receiveResult(i, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(doc))
    }

    /** Prints each notification posted, updated or cancelled; sends a new one's full-screen intent. */
    private fun statusBar() {
        val now = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
            .associate { "#${it.id}${it.tag?.let { t -> " ($t)" } ?: ""}" to it.notification }
        for ((k, n) in now) if (shown[k] !== n) {
            val x = n.extras
            say("status bar", "${if (k in shown) "updated" else "posted"} $k \"${x.getCharSequence(Notification.EXTRA_TITLE)}\": " +
                "${x.getCharSequence(Notification.EXTRA_TEXT)}${n.actions?.withIndex()?.joinToString(", ", " [", "]") { "${it.index + 1}: ${it.value.title}" } ?: ""}")
            if (k !in shown) n.fullScreenIntent?.let { say("status bar", "$k: full-screen intent sent, as on a locked screen"); it.send() }
        }
        for (k in shown.keys - now.keys) say("status bar", "cancelled $k")
        shown = now
    }

    companion object {
        /** What a /cmd command printed, for its reply. */
        var heard: StringBuilder? = null
        fun say(who: String, what: String) = ("[host %tT] $who: ".format(System.currentTimeMillis()) +
            what.replace('\n', ' ').let { if (it.length > 300) it.take(300) + "…" else it }).let { println(it); heard?.appendLine(it); Unit }

        @Suppress("DEPRECATION")
        private fun ex(i: Intent) = i.extras?.let { b -> b.keySet().sorted().joinToString(" ", " {", "}") { "$it=${b.get(it)}" } } ?: ""

        private fun safely(f: () -> Unit) = try { f() } catch (e: Throwable) { say("host", "error: $e"); e.printStackTrace() }
    }
}
