/*
 * Hosts a single WebView page from bundled assets and acts as its native side: page messages go to
 * Bridge with a reply channel back, and the page is nudged through its global JS functions
 * (momBack, momEvent, momRefresh). Document pickers and permission requests are started with
 * request codes 20–23, and their callbacks are parked in fields until onActivityResult or
 * onRequestPermissionsResult answers them. A window presentation (lock-screen display, keep-awake,
 * brightness and a stage-coloured border) is applied on each resume for the active alarm and
 * cleared on pause and destroy. A lazily built updater reports through a top banner and a centred
 * battery view.
 */
package com.cydelor.alarm2048

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * The alarm screen: a thin host. All UI is the WebView page; this class
 * owns only the native integrations (WebView setup, activity results, the
 * visual presentation effects) and forwards every command to [Bridge].
 */
class AlarmActivity : Activity(), Host {

    private lateinit var web: WebView
    /**
     * Pending WebView file-chooser callback for request code 23; it must be answered exactly once,
     * with a Uri array or null.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    /**
     * Export text and its completion callback, held until the code-20 result arrives.
     */
    private var pendingExport: Pair<String, (Boolean) -> Unit>? = null
    /**
     * Import callback held until the code-21 result arrives; it receives the file text, or null on
     * cancel or failure.
     */
    private var pendingImport: ((String?) -> Unit)? = null
    private lateinit var banner: TextView
    private lateinit var border: View
    /**
     * Running border animation, kept so a later applyPresentation or clearPresentation can cancel
     * it.
     */
    private var pulse: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requests for web/stages/stageN.webp are answered with the
        // web/stage/stageN.png asset bytes.
        val loader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/assets/web/stages/") { path ->
                val n = Regex("stage([1-4])[.]webp").matchEntire(path)?.groupValues?.get(1)
                // path is the part after the handler prefix. "stage3.webp" yields group "3" and is
                // served from web/stage/stage3.png; "stage5.webp" or a failed asset open yields
                // null.
                n?.let {
                    try { WebResourceResponse("image/png", null, assets.open("web/stage/stage$it.png")) }
                    catch (e: Exception) { null }
                }
            }
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        // Debug builds only: allow DevTools to inspect this WebView.
        if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Only when the manifest's debuggable flag is set on the installed application.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        web = WebView(this).apply {
            // File and content URIs are disabled, so the page only reaches what the asset loader
            // serves.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true   // no network loads at all
            // ARGB hex literals above Int range are Long in Kotlin, so toInt() is needed.
            setBackgroundColor(0xFF1C0A3D.toInt())
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                    // Page console output is sent to logcat; returning true marks the message as
                    // handled.
                    Log.i("MomAlarmJS", "${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                    return true
                }
                override fun onShowFileChooser(
                    webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    // Any earlier chooser still waiting is answered with null before being
                    // replaced, so no callback is left unanswered.
                    chooser?.onReceiveValue(null)
                    chooser = filePathCallback
                    return try {
                        startActivityForResult(
                            Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 23
                        ); true
                    } catch (e: Exception) {
                        // If no picker can be started, the callback is answered with null and
                        // false tells the WebView the chooser was not shown.
                        chooser = null; filePathCallback.onReceiveValue(null); false
                    }
                }
            }
            webViewClient = object : WebViewClient() {
                // Every request goes through the asset loader; requests it doesn't serve return
                // null and fall back to the WebView's own loading, which blockNetworkLoads stops
                // from reaching the network.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) =
                    loader.shouldInterceptRequest(r.url)
                // The page loads only its own assets origin; nothing navigates it away.
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
                    !r.url.toString().startsWith("https://appassets.androidplatform.net/assets/")
            }
        }
        // addWebMessageListener needs this feature, so startup stops here rather than running
        // without a bridge.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            throw IllegalStateException("WebView too old")
        // Injects the MomAlarmNative object only into pages from the asset origin. The listener
        // also drops subframe messages and any other origin, then hands the text to Bridge with a
        // function that posts the answer back through reply.
        WebViewCompat.addWebMessageListener(
            web, "MomAlarmNative", setOf("https://appassets.androidplatform.net")
        ) { _, msg, origin, isMain, reply ->
            if (!isMain || origin.toString() != "https://appassets.androidplatform.net") return@addWebMessageListener
            msg.data?.let { Bridge.handle(this, it, this) { out -> reply.postMessage(out) } }
        }

        banner = TextView(this).apply {
            setBackgroundColor(0xFFFFD36E.toInt()); setTextColor(0xFF2A0A44.toInt())
            textSize = 14f; setPadding(24, 20, 24, 20); visibility = View.GONE
            // Pads below the status bar and clear of side cutouts. With a 63 px status bar and no
            // cutout, the padding is 24, 83, 24, 20.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                v.setPadding(24 + insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left, top + 20,
                    24 + insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right, 20)
                insets
            }
        }
        // A transparent stroked frame over the whole screen, shown during presentation.
        border = View(this).apply { visibility = View.GONE; isClickable = false; isFocusable = false }
        // Created before setContentView adds it and before the updater's callbacks can use it.
        battery = UpdateBattery(this)
        // Children are stacked in the order added, so the battery is on top, then the banner, then
        // the border, over the WebView. The border isn't clickable, so touches pass through to the
        // page.
        setContentView(FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(border, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(banner, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
            addView(battery, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        })

        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        // From API 33 back goes through the dispatcher callback; older versions use onBackPressed
        // below.
        if (Build.VERSION.SDK_INT >= 33)      // predictive back → page handles it
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        openedFromNotice(intent)
        applyPresentation()
    }

    @Deprecated("pre-33 back")
    override fun onBackPressed() = back()

    // ── Back navigation → page first ───────────────────────────────────
    private fun back() {
        // The result arrives JSON-encoded, so only a page handler returning true yields "true". A
        // missing momBack evaluates to false and the activity finishes.
        web.evaluateJavascript("window.momBack?momBack():false") { result ->
            if (result != "true") finish()
        }
    }

    /**
     * Applied on create and on each new intent. A full-screen launch never acknowledges here, and
     * a notice launch without an occurrence id does nothing.
     */
    private fun openedFromNotice(i: Intent) {
        if (i.getBooleanExtra(Engine.EXTRA_SETTINGS, false)) Engine.wantSettings = true
        if (!i.getBooleanExtra(Engine.EXTRA_FULL, false)) i.getStringExtra(Engine.EXTRA_OCC)?.let {
            // Opened from a notice rather than full-screen: acknowledge the occurrence.
            Engine.ack(this, it)
        }
    }

    /**
     * Prefers the entry named by the intent's occurrence id if it is active. Otherwise it uses the
     * entry whose id Core.leader returns for the current time, which may be null.
     */
    private fun target(): Entry? {
        val s = Engine.load(this)
        val preferred = s.byOcc(intent.getStringExtra(Engine.EXTRA_OCC))
        return preferred?.takeIf { it.st.active } ?: s.byOcc(Core.leader(s.occs(), Engine.now())?.id)
    }

    /**
     * Runs on create and every resume. Each flag is only switched on here and only switched off in
     * clearPresentation, so pause and resume re-evaluate from a clean window.
     */
    private fun applyPresentation() {
        val e = target()?.takeIf { it.st.active } ?: return clearPresentation()
        // The first non-null of occDef, live and def is used. Both "present" and "screen" must
        // exist, since org.json's getJSONObject throws when a key is missing.
        val d = e.occDef ?: e.live ?: e.def
        val pr = d.getJSONObject("present"); val sc = d.getJSONObject("screen")
        val full = intent.getBooleanExtra(Engine.EXTRA_FULL, false)
        if (pr.optBoolean("lockScreen")) setShowWhenLocked(true)
        // The screen is turned on only for full-screen launches, while keep-awake applies to any
        // launch of a waking alarm.
        if (full && pr.optBoolean("wake")) setTurnScreenOn(true)
        if (pr.optBoolean("wake")) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val lp = window.attributes
        // Screen brightness from the definition, 1–100 %.
        lp.screenBrightness = sc.optInt("brightness", 100).coerceIn(1, 100) / 100f
        window.attributes = lp
        // Border stage: the alarm's current stage when it escalates, otherwise 0.
        val occ = e.st.occ!!
        // The clamp keeps the index inside BORDER's four colours. An active entry is expected to
        // carry an occurrence, or the !! above throws.
        val stage = if (Core.escalates(occ.cfg)) Core.stageAt(occ, Engine.now()).coerceIn(0, 3) else 0
        if (sc.optBoolean("border", true)) {
            val dp = resources.displayMetrics.density
            border.background = GradientDrawable().apply {
                // The stroke is 10 dp in pixels, so a density of 2.75 gives 27 px.
                setStroke((dp * 10).toInt(), BORDER[stage]); setColor(Color.TRANSPARENT)
            }
            border.visibility = View.VISIBLE
            // Cancels the animator left by an earlier resume before a new one is made.
            pulse?.cancel()
            val reduced = Engine.load(this).prefs.optBoolean("reducedMotion")
            if (sc.optBoolean("pulse") && !reduced) {
                // Alpha runs 0.35 to 1 over 1.6 s and back, so one full pulse lasts 3.2 s.
                pulse = ObjectAnimator.ofFloat(border, View.ALPHA, 0.35f, 1f).apply {
                    duration = 1600; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; start()
                }
            } else border.alpha = 1f   // pulse off, or reduced motion: steady frame
        } else border.visibility = View.GONE
        // Record whether the full-screen alarm showed over the keyguard.
        if (full) {
            val km = getSystemService(KeyguardManager::class.java)
            // The keyguard state is read when the presentation is applied.
            Engine.recordDiag(this, "lockScreen", km.isKeyguardLocked,
                if (km.isKeyguardLocked) "shown_over_keyguard" else "shown_unlocked")
        }
    }

    private fun clearPresentation() {
        pulse?.cancel(); pulse = null; border.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // BRIGHTNESS_OVERRIDE_NONE returns control to the user's system brightness.
        window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        setShowWhenLocked(false); setTurnScreenOn(false)
    }

    // ── Page redraw hints ──────────────────────────────────────────────
    override fun emit(evt: String) = runOnUiThread {
        // Calls made before onCreate creates the WebView are dropped. The page ignores events when
        // momEvent is not defined.
        if (::web.isInitialized)
            web.evaluateJavascript("window.momEvent&&momEvent('$evt')", null)
    }

    // ── Lifecycle ──────────────────────────────────────────────────────
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); openedFromNotice(intent); refresh() }
    override fun onStart() { super.onStart(); StageIcons.visible = true }
    /**
     * The visible flag is cleared before flush runs.
     */
    override fun onStop() { StageIcons.visible = false; StageIcons.flush(this); super.onStop() }
    /**
     * Each resume re-arms the engine, reapplies the presentation, refreshes the page and resumes
     * the updater.
     */
    override fun onResume() { super.onResume(); Engine.arm(this); applyPresentation(); refresh(); updater.onResume() }

    /** Audio stops and the presentation clears whenever this screen stops being visible. */
    override fun onPause() { Audition.stop(); clearPresentation(); updater.onPause(); super.onPause() }
    /** In-app updater; the first callback reports busy while an alarm is active or due within ten minutes, or ringing. */
    private val updater: ReleaseUpdater by lazy {
        // Busy example: an enabled schedule due in 5 minutes gives 300,000 ms, which is inside
        // 0..600,000, so updates wait. One due 11 minutes out, or already past due, does not
        // count.
        ReleaseUpdater(this, {
            val now = System.currentTimeMillis()
            Engine.load(this).entries.any {
                val s = it.st.sched
                it.st.active || s != null && s.enabled && (s.nextDue - now) in 0..600_000L
            } || RingService.owner != null
        }, { e ->
            Updates.phase = "available"; Updates.version = e.versionName
            showBanner("Update available (v${e.versionName}). Tap to install.") { updater.install() }
        }, { msg ->
            Updates.phase = when {
                // The phase follows the message text: a "Downloading" prefix, an "Update failed"
                // prefix, or "ready" anywhere. Any other message keeps the previous phase.
                msg.startsWith("Downloading") -> "downloading"
                msg.startsWith("Update failed") -> "error"
                msg.contains("ready") -> "ready"; else -> Updates.phase
            }
            when {
                // Progress and failure messages show on the battery view; any other message shows
                // as a plain banner with no tap action.
                msg.startsWith("Downloading") -> { banner.visibility = View.GONE; battery.show(0) }
                msg.startsWith("Update failed") || msg.startsWith("Install") -> { banner.visibility = View.GONE; battery.fail(msg) }
                else -> { battery.hide(); showBanner(msg, null) }
            }
        }, { pct -> battery.show(pct) })
    }

    private lateinit var battery: UpdateBattery

    private fun showBanner(text: String, tap: (() -> Unit)?) {
        banner.text = text; banner.visibility = View.VISIBLE
        // The listener removes itself before running tap, so a second tap can't start the action
        // twice.
        banner.setOnClickListener(if (tap != null) View.OnClickListener { banner.setOnClickListener(null); tap() } else null)
    }

    private fun refresh() {
        if (::web.isInitialized) {
            // Runs the page's own refresh hook, then queues the three redraw events in this order.
            web.evaluateJavascript("window.momRefresh&&momRefresh()", null)
            emit("snapshot"); emit("capability"); emit("change")
        }
    }

    /**
     * The presentation is cleared before the WebView is destroyed.
     */
    override fun onDestroy() { Audition.stop(); clearPresentation(); web.destroy(); super.onDestroy() }

    // ── Permissions ────────────────────────────────────────────────────
    override fun request(cap: String) {
        // Caps that map to no permission skip straight to the settings screen. "notify" has no
        // runtime permission before API 33.
        val perm = when (cap) {
            "notify" -> if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.POST_NOTIFICATIONS else null
            "qr" -> android.Manifest.permission.CAMERA
            "motion" -> android.Manifest.permission.ACTIVITY_RECOGNITION
            else -> null
        }
        // Only ask if the permission is declared in the manifest and not yet
        // granted; otherwise fall through and open the settings screen instead.
        if (perm != null && Caps.all(this).getJSONObject(cap).getString("state") == "permission"
                && declared(perm) && checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            // Request code 22; the answer arrives in onRequestPermissionsResult.
            requestPermissions(arrayOf(perm), 22); return
        }
        // Otherwise open the settings screen for this capability.
        Caps.intentFor(this, cap)?.let {
            try { startActivity(it) }
            catch (e: Exception) {
                // The screen may be missing on some devices; log and carry on.
                Log.w("MomAlarm", "no screen for $cap: $e")
            }
        }
    }

    /** True only when [perm] is declared in the app's manifest (so requesting it is safe). */
    private fun declared(perm: String): Boolean = try {
        // Any failure in the lookup counts as not declared.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(perm) == true
    } catch (e: Exception) { false }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-arms and refreshes on every permission result, granted or not, whatever the request
        // code.
        Engine.arm(this); refresh()
    }

    // ── Backup files (the system document picker) ─────────────────────
    override fun exportFile(text: String, done: (Boolean) -> Unit) {
        // A second export started before the first returns replaces this pair, so only the latest
        // done is called.
        pendingExport = text to done
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, "moms-2048-reminders.json"), 20)
    }
    override fun importFile(done: (String?) -> Unit) {
        pendingImport = done
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 21)
    }
    @Deprecated("SAF result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The fields are cleared before their callbacks run, so a callback may start a new
        // request.
        val uri = data?.data
        when (requestCode) {
            20 -> { val p = pendingExport; pendingExport = null
                // done gets false for a cancelled picker, a missing Uri, a null stream or a failed
                // write. The text is written as UTF-8.
                p?.second?.invoke(resultCode == RESULT_OK && uri != null &&
                    try { contentResolver.openOutputStream(uri)?.use { it.write(p.first.toByteArray()); true } ?: false }
                    catch (e: Exception) { false }) }
            21 -> { val cb = pendingImport; pendingImport = null
                cb?.invoke(if (resultCode == RESULT_OK && uri != null)
                    try { contentResolver.openInputStream(uri)?.use { s -> ByteArray(1_000_001).let { b -> var n = 0
                        while (n < b.size) { val r = s.read(b, n, b.size - n); if (r < 0) break; n += r }
                        String(b, 0, n, Charsets.UTF_8) } } }
                    catch (e: Exception) { null } else null) }
            // Answers the page's file input with the picked Uri, or null on cancel, then drops the
            // callback.
            23 -> { chooser?.onReceiveValue(if (resultCode == RESULT_OK && uri != null) arrayOf(uri) else null); chooser = null }
        }
    }

    /**
     * Both update calls are moved onto the UI thread, so callers on any thread can use them.
     */
    override fun checkUpdate() = runOnUiThread { updater.check() }

    override fun applyUpdate() = runOnUiThread { updater.install() }

    /**
     * BORDER is indexed by the stage, clamped to 0–3 in applyPresentation.
     */
    companion object {
        /** Border colours of the four stages: green, amber, orange, red. */
        val BORDER = intArrayOf(0xFF43A047.toInt(), 0xFFFFB300.toInt(), 0xFFF4511E.toInt(), 0xFFD50000.toInt())
    }
}
