/*
 * A stand-in host, not part of the app: the device and the user's hands outside the page for
 * `mvn -B test -Pstart` (see StartApp.kt and the README). It takes typed commands, one a line, as
 * the body of a POST to /cmd on the start's own server (`help` lists them), and stands in for the
 * devices: a back camera with a flash whose frames show the QR code given with `qr`, an NFC
 * adapter, an accelerometer and a step counter, the vibrator and text-to-speech (printed), the
 * launcher (stage icon, one widget, the quick-settings tile, shortcuts), the overlay, the alarm
 * screen's own views, and power (off, locked boot, unlock, time zone).
 */
package com.cydelor.alarm2048

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.ImageFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.UserManager
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.cydelor.alarm2048.StartApp.Companion.say
import com.cydelor.alarm2048.extra.ExtraOverlay
import com.cydelor.alarm2048.extra.ExtraTileService
import com.cydelor.alarm2048.extra.ExtraWidget
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.io.File
import java.nio.ByteBuffer
import java.time.ZoneId
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/** The back camera's frames: a 640×480 YUV picture of what it sees (the `qr` code on a white card). */
@Implements(ImageReader::class)
class StartImageReader : ShadowImageReader() {
    /**
     * The real ImageReader this shadow belongs to, injected by Robolectric; its width and height
     * size each frame built below.
     */
    @RealObject private lateinit var reader: ImageReader
    /**
     * Each call builds a new frame from the current `qr` text, so a `qr` command shows in the next
     * frame read, and a non-null Image comes back even if no frame was posted.
     */
    @Implementation fun acquireLatestImage(): Image = StartDevice.frame(reader.width, reader.height)
}

/** A capture session streams frames to its repeating request's targets until it is closed. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class StartCaptureSession : ShadowCameraCaptureSessionImpl() {
    /**
     * The real session; it is the key under which StartDevice.streaming keeps this session's
     * target surfaces.
     */
    @RealObject private lateinit var session: CameraCaptureSession
    @Implementation
    override fun setRepeatingRequest(r: CaptureRequest, cb: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
        // StartDevice.frames posts to the recorded surfaces; a later repeating request on the same
        // session replaces the list instead of adding to it.
        StartDevice.streaming[session] = r.targets.toList(); say("camera", "streams frames to ${r.targets.size} surface(s)")
        return super.setRepeatingRequest(r, cb, h)
    }
    /**
     * Removing the entry stops frames to this session's surfaces; "session closed" prints only if
     * it had streamed, and the shadow's own close runs either way.
     */
    @Implementation
    override fun close() { StartDevice.streaming.remove(session)?.let { say("camera", "session closed") }; super.close() }
}

/** The system side of the tile: a PendingIntent tap opens its activity, a listening request rebinds it. */
@Implements(android.service.quicksettings.TileService::class)
class StartTileService : ShadowTileService() {
    /**
     * The PendingIntent is sent at once, with no panel animation or delay.
     */
    @Implementation
    fun startActivityAndCollapse(pi: PendingIntent) { say("quick settings", "the panel collapses"); pi.send() }
    companion object {
        /**
         * Instead of binding the service, this sets the shared `listen` flag; StartDevice.watch
         * clears it on its next tick and calls onStartListening once, however many requests came
         * in between.
         */
        @JvmStatic @Implementation
        fun requestListeningState(c: Context, cn: ComponentName) { StartDevice.listen = true }
    }
}

/**
 * StartApp calls setUp once before the first launch, command for each typed line, and watch on
 * every pass of its loop.
 */
class StartDevice(private val host: StartApp) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only powerOff, boot and unlock change these; StartApp reads them to skip alarms while off
     * and to refuse to launch the alarm screen while off or locked.
     */
    var off = false; private set
    var locked = false; private set
    private lateinit var tile: ExtraTileService
    private var widget = 0
    private val seen = HashMap<String, String>()
    /**
     * The step counter's total only grows from 5000; each `steps` command first resends it
     * unchanged, as a counter does on activation.
     */
    private var steps = 5000f
    /**
     * The timestamp of every sensor event; each shake adds 0.6 s to it, so shakes are spaced in
     * event time however fast they are typed, and step events reuse its latest value.
     */
    private var shakeNs = SystemClock.elapsedRealtimeNanos()
    /**
     * How many entries of the current engine's spoken list have been printed; it is reset to zero
     * when a new engine appears.
     */
    private var spoken = 0
    private var tts: TextToSpeech? = null
    private val sm get() = app.getSystemService(SensorManager::class.java)

    /** The hardware and the launcher as they are at the start. */
    fun setUp() {
        // The `legacy` property names a file of old state; an empty value counts as absent.
        System.getProperty("legacy")?.takeIf { it.isNotEmpty() }?.let { f ->
            // The first start after an update: the old version's state, and no new store yet.
            app.getSharedPreferences("alarm2048", 0).edit().putString("state", File(f).readText()).commit()
            app.getSharedPreferences("alarm2048v4", 0).edit().remove("store").commit()
            say("host", "first start after an update over the older version: its state ($f) is in the old preferences")
        }
        val pm = shadowOf(app.packageManager)
        // Each feature is reported present, so hasSystemFeature checks for camera, flash, NFC and
        // both sensors succeed.
        for (f in listOf(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_NFC, PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_STEP_COUNTER))
            pm.setSystemFeature(f, true)
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(cc).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        }
        val cm = app.getSystemService(CameraManager::class.java)
        // Setting the torch off at once gives camera 0 a recorded torch state before watch's first
        // getTorchMode call.
        shadowOf(cm).addCamera("0", cc); cm.setTorchMode("0", false)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // One sensor of each type, so getDefaultSensor in motion finds it.
        for (t in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_STEP_COUNTER)) shadowOf(sm).addSensor(ShadowSensor.newInstance(t))
        say("device", "back camera 0 with a flash, NFC on, accelerometer, step counter")
        // The launcher places one widget (and sends its update broadcast) and adds the tile.
        val awm = AppWidgetManager.getInstance(app)
        // Widget id 1 is bound to ExtraWidget; the `widget` command and watch look up its views by
        // this id.
        widget = 1; shadowOf(awm).bindAppWidgetId(widget, ComponentName(app, ExtraWidget::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ExtraWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widget)))
        // onTileAdded, then `listen`, so the first watch tick calls onStartListening as the system
        // does after adding a tile.
        tile = Robolectric.buildService(ExtraTileService::class.java).create().get()
        tile.onTileAdded(); listen = true
        say("launcher", "widget $widget placed (update broadcast sent); tile added, listening")
    }

    /** Runs one typed command; what it does is printed. */
    fun command(line: String) {
        // Splits on runs of whitespace; a blank line gives an empty w[0], which falls to the
        // unknown branch, and arg is null when there is no second word.
        val w = line.trim().split(Regex("\\s+")); val arg = w.getOrNull(1)
        say("command", line.trim())
        // say returns Unit, so `return say(...)` prints and leaves in one step.
        if (off && w[0] !in setOf("boot", "help")) return say("device", "it is off: only `boot` starts it")
        when (w[0]) {
            "help" -> HELP.lines().forEach { say("help", it) }
            "tap", "action", "dismiss" -> notice(w[0], arg?.toIntOrNull(), w.getOrNull(2)?.toIntOrNull())
            "widget" -> shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<View>(R.id.extra_root)
                .also { say("launcher", "widget $widget tapped") }.performClick()
            "tile" -> { say("quick settings", "tile tapped"); tile.onClick() }
            "shortcut" -> app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.firstOrNull { it.id == arg }
                ?.let { say("launcher", "shortcut $arg tapped"); app.startActivity(it.intent) } ?: say("launcher", "no shortcut $arg")
            "qr" -> { qr = line.trim().substringAfter(' ', "").ifEmpty { null }
                // `qr` was set from everything after the first space, so text with spaces stays
                // whole; `qr` alone gives "" and then null, and frame draws a plain white card.
                say("camera", if (qr == null) "sees a blank card" else "sees the QR code of \"$qr\"") }
            "nfc" -> nfc(arg)
            "steps" -> motion(Sensor.TYPE_STEP_COUNTER, arg?.toIntOrNull())
            "shake" -> motion(Sensor.TYPE_ACCELEROMETER, arg?.toIntOrNull())
            "off" -> powerOff()
            "boot" -> boot()
            "unlock" -> if (!locked) say("device", "already unlocked") else {
                // The user is unlocked before BOOT_COMPLETED is sent, the order a device follows
                // after a locked boot.
                locked = false; shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(true)
                say("device", "unlocked: sends BOOT_COMPLETED"); app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            }
            "zone" -> runCatching { ZoneId.of(arg) }.getOrNull()?.let {
                // ZoneId.of throws on a bad or missing id; runCatching turns that into null, which
                // prints "no time zone".
                TimeZone.setDefault(TimeZone.getTimeZone(it))
                say("device", "time zone is now $it: sends TIMEZONE_CHANGED")
                app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, it.id))
            } ?: say("device", "no time zone $arg")
            else -> say("command", "unknown; `help` lists the commands")
        }
    }

    /** A user's tap, action button or swipe on a notification in the status bar. */
    private fun notice(how: String, id: Int?, n: Int?) {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Matches on id alone, ignoring tags, and takes the first match; a non-numeric id is null
        // and matches nothing.
        val sbn = shadowOf(nm).activeNotifications.firstOrNull { it.id == id } ?: return say("status bar", "no notification #$id")
        val x = sbn.notification
        // `tap` sends contentIntent and cancels only with FLAG_AUTO_CANCEL; `action` counts from 1
        // as statusBar prints them, so `action 7 2` sends actions[1], and a missing n looks up
        // index -1 and reports no action; the swipe branch refuses ongoing or no-clear notices,
        // else cancels first and then sends deleteIntent.
        when (how) {
            "tap" -> { x.contentIntent?.send() ?: return say("status bar", "#$id has no tap action")
                say("status bar", "#$id tapped"); if (x.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(sbn.tag, sbn.id) }
            "action" -> x.actions?.getOrNull((n ?: 0) - 1)?.let { say("status bar", "#$id action $n \"${it.title}\" pressed"); it.actionIntent.send() }
                ?: say("status bar", "#$id has no action $n")
            else -> if (x.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR) != 0) say("status bar", "#$id is ongoing: it can't be swiped away")
                else { say("status bar", "#$id swiped away"); nm.cancel(sbn.tag, sbn.id); x.deleteIntent?.send() }
        }
    }

    /** A tag with this UID held to the phone: the screen in reader mode gets it, off the main thread. */
    private fun nfc(hex: String?) {
        // The UID must be whole pairs of hex digits: "04a17f" gives the bytes 0x04, 0xA1, 0x7F; an
        // odd length, other characters or no argument print the usage line.
        val uid = hex?.takeIf { it.matches(Regex("([0-9a-fA-F]{2})+")) }?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
            ?: return say("nfc", "give the UID in hex, as 04a17f")
        val a = shadowOf(NfcAdapter.getDefaultAdapter(app))
        // Tags reach the app only while an activity has reader mode enabled on the adapter.
        if (!a.isInReaderMode) return say("nfc", "tag $hex: no screen is reading tags")
        say("nfc", "tag $hex held to the phone")
        // Each tag gets its own thread, so the reader callback runs as it would on a device, away
        // from the main looper.
        Thread { a.dispatchTagDiscovered(Tag.createMockTag(uid, IntArray(0), arrayOf(), 0L)) }.start()
    }

    /** Steps: the counter's running total, first as it stands (as on activation), then one a step. Shakes: 3 g peaks 0.6 s apart. */
    private fun motion(type: Int, n: Int?) {
        if (n == null || n < 0) return say("motion", "give a count")
        val s = sm.getDefaultSensor(type)
        // `listening` only changes the printed line; the events are sent whether or not a listener
        // is registered.
        val listening = shadowOf(sm).listeners.any { shadowOf(sm).hasListener(it, s) }
        fun send(v: FloatArray) = shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(shakeNs).build(), s)
        // With the total at 5000, `steps 3` sends 5000, 5001, 5002 and 5003 and leaves the total
        // at 5003.
        if (type == Sensor.TYPE_STEP_COUNTER) { send(floatArrayOf(steps)); repeat(n) { steps++; send(floatArrayOf(steps)) } }
        else repeat(n) { shakeNs += 600_000_000L; send(floatArrayOf(0f, 0f, 30f)) }
        say("motion", "$n ${if (type == Sensor.TYPE_STEP_COUNTER) "steps (total ${steps.toInt()})" else "shakes"}" +
            if (listening) "" else ": no screen is listening")
    }

    /** Power off ends the app's activities, services, alarms, notifications and overlay; its data stays. */
    private fun powerOff() {
        // StartApp.endAll destroys the screens and services before their alarms and notices are
        // removed below.
        host.endAll()
        val am = app.getSystemService(android.app.AlarmManager::class.java)
        // toList copies the list because cancel changes scheduledAlarms; alarms without a
        // PendingIntent are left as they are.
        shadowOf(am).scheduledAlarms.toList().forEach { a -> a.operation?.let(am::cancel) }
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Clearing `qr` means the camera sees a blank card after the next boot; preferences and
        // files are untouched.
        ExtraOverlay.hide(app); qr = null; off = true
        say("device", "off: the app's activities, services, alarms and notifications are gone")
    }

    private fun boot() {
        if (!off) return say("device", "it is on: `off` first")
        // The device comes up locked: the user is marked not unlocked, and BOOT_COMPLETED waits
        // for `unlock`.
        off = false; locked = true
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        // onCreate runs again on the same Application object, as a new process would start it.
        app.onCreate()
        say("device", "booted, locked: App.onCreate ran; sends LOCKED_BOOT_COMPLETED")
        app.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
    }

    /** Every tick: camera frames, and a line for each change the user would see or hear. */
    fun watch() {
        if (off) return
        // Frames are posted before the checks below so a listener woken by one runs on the same
        // loop pass.
        frames()
        val cm = app.getSystemService(CameraManager::class.java)
        show("torch", "torch", if (shadowOf(cm).getTorchMode("0")) "on" else "off")
        val v = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        // A waveform prints its pattern, a one-shot its length; repeat is -1 for no repeat,
        // otherwise the pattern index it loops back to.
        show("vibrator", "vibrator", if (v.isVibrating) "plays ${v.pattern?.contentToString() ?: "${v.milliseconds} ms"}" +
            (if (v.repeat >= 0) ", repeating from ${v.repeat}" else "") else "still")
        speech()
        val pm = app.packageManager
        // An alias counts if enabled explicitly, or if it is the first alias and still in its
        // default state: states DEFAULT, DISABLED, ENABLED list aliases 0 and 2.
        show("icon", "launcher", "icon " + StageIcons.ALIASES.filterIndexed { i, a ->
            pm.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.$a")).let {
                it == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || it == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && i == 0 } }.joinToString())
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)?.let { w ->
            show("widget", "widget $widget", "face ${name(w.findViewById<ImageView>(R.id.extra_face))}, " +
                "\"${w.findViewById<TextView>(R.id.extra_time).text}\" (${w.findViewById<View>(R.id.extra_root).contentDescription})")
        }
        // Cleared before the call, so one request gives exactly one onStartListening.
        if (listen) { listen = false; tile.onStartListening() }
        // The tile state is an index into this list, as Tile.STATE_UNAVAILABLE 0, STATE_INACTIVE 1
        // and STATE_ACTIVE 2.
        tile.qsTile.let { show("tile", "tile", "\"${it.label}\" ${listOf("unavailable", "inactive", "active")[it.state]}") }
        show("shortcuts", "shortcuts", app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
            .joinToString { "${it.id} \"${it.shortLabel}\"" })
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Only windows of type TYPE_APPLICATION_OVERLAY are listed, each by the drawable resource
        // it was made from.
        show("overlay", "overlay", wm.views.filter { (it.layoutParams as WindowManager.LayoutParams).type ==
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }.joinToString { "shows ${name(it as ImageView)} over other apps" }.ifEmpty { "none" })
        host.alarmScreen()?.let { a ->
            val root = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            // The alarm screen's content root holds the border as its second child and the banner
            // as its third.
            val border = root.getChildAt(1); val banner = root.getChildAt(2) as TextView
            // The stage is the 1-based index of the stroke colour in AlarmActivity.BORDER; a
            // colour not in the list gives index -1 and stage 0.
            val color = (border.background as? GradientDrawable)?.let { Shadow.extract<ShadowGradientDrawable>(it).strokeColor }
            show("views", "AlarmActivity", "border " + (if (border.visibility == View.VISIBLE) "shown, colour %08X (stage %d)"
                .format(color, AlarmActivity.BORDER.indexOf(color ?: 0) + 1) else "hidden") +
                "; banner " + if (banner.visibility == View.VISIBLE) "\"${banner.text}\"" else "hidden")
        }
        // Keys use each screen's identity hash, so two open screens of one class keep separate
        // last texts.
        host.screens().forEach { a -> show("screen@" + System.identityHashCode(a), a.javaClass.simpleName,
            texts(a.window.decorView).joinToString(" · ") { "\"$it\"" }) }
    }

    /** About ten frames a second to the streaming surfaces; each one wakes its reader's listener. */
    private var lastFrame = 0L
    /**
     * Called on each watch tick but posts at most once every 100 ms, to every surface of every
     * streaming session.
     */
    private fun frames() {
        val now = SystemClock.uptimeMillis()
        if (streaming.isEmpty() || now - lastFrame < 100) return
        lastFrame = now
        // Posting a locked canvas queues a frame for the surface's reader; a surface that throws
        // is skipped for this frame only.
        for (s in streaming.values.flatten()) runCatching { s.unlockCanvasAndPost(s.lockCanvas(null)) }
    }

    /** What text-to-speech is asked to say; each utterance ends after its speaking time. */
    private fun speech() {
        // Only the most recently created engine is watched; an older one's text is no longer
        // printed.
        val t = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        // A new engine instance is ready at once.
        if (t !== tts) { tts = t; spoken = 0; say("speech", "engine ready"); shadowOf(t).onInitListener?.onInit(TextToSpeech.SUCCESS) }
        val said = shadowOf(t).spokenTextList
        for (text in said.drop(spoken)) {
            say("speech", "says \"$text\"")
            Handler(Looper.getMainLooper()).postDelayed({
                // The end is scheduled at 300 ms plus 60 ms a character: "hello" ends after 600
                // ms; onStart and onDone both fire then, with the id "u", unless the engine was
                // shut down first.
                if (!shadowOf(t).isShutdown) shadowOf(t).utteranceProgressListener?.run { onStart("u"); onDone("u") }
            }, 300L + 60L * text.length)
        }
        // Set after the loop, so each text is printed and scheduled once.
        spoken = said.size
    }

    /**
     * A key's first value always prints, since put returns null; later only changes print.
     */
    private fun show(key: String, who: String, what: String) { if (seen.put(key, what) != what) say(who, what) }
    /**
     * A drawable not made from a resource, or no drawable, is named "none".
     */
    private fun name(v: ImageView) = v.drawable?.let { shadowOf(it).createdFromResId }?.takeIf { it != 0 }
        ?.let { app.resources.getResourceEntryName(it) } ?: "none"
    /**
     * Collects non-empty TextView texts depth-first, in child order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /**
         * Written by the capture session shadow and read by frames, so it is a concurrent map.
         */
        val streaming = ConcurrentHashMap<CameraCaptureSession, List<Surface>>()
        /**
         * Written by `qr` and `off`, read whenever a reader asks for a frame.
         */
        @Volatile var qr: String? = null
        @Volatile var listen = false

        private val HELP = """
            tap <notification id> · action <notification id> <n> · dismiss <notification id>
            widget · tile · shortcut <id> (taps on the launcher's widget, tile and shortcuts)
            qr <text> (the camera sees that QR code; `qr` alone: a blank card) · nfc <uid hex>
            steps <n> · shake <n> · off · boot (locked) · unlock · zone <zone id>""".trimIndent()

        /** A frame: white, with the QR code of [qr] in the middle, as the camera's Y plane (U and V grey). */
        fun frame(w: Int, h: Int): Image {
            // Every luma byte starts at -1, that is 0xFF, full white.
            val y = ByteArray(w * h) { -1 }
            qr?.let { t ->
                val n = minOf(w, h) * 3 / 4; val m = QRCodeWriter().encode(t, BarcodeFormat.QR_CODE, n, n)
                // The code's side is three quarters of the shorter edge, centred: at 640×480 it is
                // 360, drawn from row 60 and column 140; dark modules, read as m[x, y], become 0.
                for (r in 0 until n) for (c in 0 until n) if (m[c, r]) y[(r + (h - n) / 2) * w + c + (w - n) / 2] = 0
            }
            fun plane(b: ByteArray, row: Int) = object : Image.Plane() {
                val buf: ByteBuffer = ByteBuffer.wrap(b)
                override fun getRowStride() = row
                override fun getPixelStride() = 1
                override fun getBuffer() = buf
            }
            // Chroma is subsampled 4:2:0: at 640×480 each of U and V is 320×240, 76800 bytes with
            // row stride 320.
            val planes = arrayOf(plane(y, w), plane(ByteArray(w * h / 4) { -128 }, w / 2), plane(ByteArray(w * h / 4) { -128 }, w / 2))
            // The timestamp is taken once, when the frame is built.
            val at = SystemClock.elapsedRealtimeNanos()
            return object : Image() {
                override fun getFormat() = ImageFormat.YUV_420_888
                override fun getWidth() = w
                override fun getHeight() = h
                override fun getTimestamp() = at
                override fun getTransform() = 0
                override fun getScalingMode() = 0
                override fun getPlanes() = planes
                // Nothing is held beyond the arrays, so closing a frame does nothing.
                override fun close() {}
            }
        }
    }
}
