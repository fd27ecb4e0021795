/*
 * Checks for app updates and installs them from inside the app. It checks a signed release
 * manifest on resume, every six hours and when a default network comes up. The checks are
 * throttled by a five-minute gap between successful checks and by a backoff after failures. A
 * selected entry is downloaded into the cache and then checked for size, hash, package, version
 * and signer before it is committed through a PackageInstaller session. Work runs on one
 * background thread and results are posted back to the main looper, with offered, verifiedApk and
 * sessions shared between the two. onResume registers the status receiver and the triggers, and
 * onPause removes them.
 */
package com.cydelor.alarm2048

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * All update plumbing: fetch and verify the signed releases.json, offer a compatible
 * entry, download with hash and signer verification, install through PackageInstaller.
 * No check or install is started while [isBusy] reports activity.
 */
class ReleaseUpdater(
    context: Context,
    private val isBusy: () -> Boolean,
    private val onOffer: (ReleaseLogic.Entry) -> Unit,
    private val onMessage: (String) -> Unit,
    private val onProgress: (Int) -> Unit = {},
) {
    private val ctx = context.applicationContext
    private val ui = Handler(Looper.getMainLooper())
    // A single thread, so checks, downloads and session writes run one at a time in the order they
    // were submitted.
    private val io = Executors.newSingleThreadExecutor()
    // When tryStart returns false, the caller returns without queuing work. Each task calls finish
    // in its finally block.
    private val checkFlight = SingleFlight()
    private val dlFlight = SingleFlight()
    // This directory is wiped before every download, so it holds at most the apk being fetched.
    private val dir = File(ctx.cacheDir, "update")
    // The same action is set on the PendingIntent and on the receiver's filter, so the installer's
    // result reaches registerStatusRx.
    private val action = ctx.packageName + ".UPDATE_STATUS"

    // Set only by onResume and onPause. It keeps repeated onResume calls from stacking timers and
    // callbacks.
    private var foreground = false
    // Set only after a check succeeds; a failure leaves it unchanged.
    @Volatile private var lastOkAt = 0L
    // Moved forward only on failure, by the backoff for the current failure count.
    @Volatile private var nextCheckAt = 0L
    @Volatile private var failures = 0
    // Points to an apk that passed both fileMatches and checkArchive. It is cleared when a
    // download fails or an install ends in failure.
    @Volatile private var verifiedApk: File? = null
    // Entry selected from the last manifest whose signature verified.
    @Volatile private var offered: ReleaseLogic.Entry? = null
    // Kept so that onPause can unregister exactly what onResume registered.
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var statusRx: BroadcastReceiver? = null
    // Install sessions created here; status broadcasts for any other id are ignored.
    private val sessions: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    // Re-checks every 6 hours while in the foreground.
    private val timer = object : Runnable {
        override fun run() { check(); ui.postDelayed(this, 21_600_000L) }
    }

    fun onResume() {
        if (foreground) return
        foreground = true
        registerStatusRx()
        check()
        ui.postDelayed(timer, 21_600_000L)
        // If registration throws, netCb stays null and onPause has nothing to unregister.
        runCatching {
            val cb = object : ConnectivityManager.NetworkCallback() {
                // onAvailable runs off the main thread, so check is posted to the main looper.
                override fun onAvailable(network: Network) { ui.post { check() } }
            }
            ctx.getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(cb)
            netCb = cb
        }
        // Re-surface a pending offer.
        offered?.let { e -> if (!isBusy()) onOffer(e) }
    }

    // Queued background work is not cancelled here. A download that finishes while paused still
    // posts its callbacks.
    fun onPause() {
        foreground = false
        ui.removeCallbacks(timer)
        netCb?.let { runCatching { ctx.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
        netCb = null
        statusRx?.let { runCatching { ctx.unregisterReceiver(it) } }
        statusRx = null
    }

    fun check() {
        val now = System.currentTimeMillis()
        // Example: after a failure, a call made before nextCheckAt returns here. After a success
        // at time T, a call at T+4 min returns at the next gate and a call at T+5 min goes ahead.
        if (isBusy() || now < nextCheckAt) return
        // At most one successful check every 5 minutes.
        if (now - lastOkAt < 300_000L) return
        if (!checkFlight.tryStart()) return
        io.execute {
            try {
                // The manifest is capped at 262_144 bytes (256 KiB) and the signature at 4_096
                // bytes.
                val manifest = fetch(ReleaseLogic.MANIFEST_URL, 262_144)
                // Hostile input until the signature is checked. Both files are
                // read fully before parsing.
                val sig = fetch(ReleaseLogic.SIG_URL, 4_096)
                    .toString(Charsets.US_ASCII)
                // This throw, like any other exception in the block, is counted as a failure and
                // triggers backoff.
                if (!ReleaseLogic.verify(manifest, sig)) throw IllegalStateException("bad signature")

                val versionCode = ctx.packageManager
                    .getPackageInfo(ctx.packageName, 0).longVersionCode
                // The entry may be null. It is still stored below, so a stale offer is cleared
                // when nothing suitable is found.
                val entry = ReleaseLogic.select(manifest, ctx.packageName, versionCode, Build.VERSION.SDK_INT)

                failures = 0
                lastOkAt = System.currentTimeMillis()
                offered = entry
                // isBusy is checked again when the post runs, because the state may have changed
                // while the check was running.
                if (entry != null) ui.post { if (!isBusy()) onOffer(entry) }
            } catch (e: Exception) {
                failures++
                nextCheckAt = System.currentTimeMillis() + ReleaseLogic.backoffMs(failures)
            } finally {
                checkFlight.finish()
            }
        }
    }

    fun install() {
        // Takes one snapshot of the offer, so a check that finishes during the download cannot
        // swap the entry.
        val e = offered ?: return
        if (isBusy()) { onMessage("Update waits until recording/streaming is finished"); return }

        // Example: versionCode 42 gives update-42.apk.
        val apk = File(dir, "update-${e.versionCode}.apk")
        // A previously verified apk of the offered version that still exists skips the download.
        // The cache dir can be cleared between runs, so the file is checked for existence before
        // it is reused.
        if (verifiedApk == apk && apk.exists()) {
            startInstall(apk)
            return
        }
        if (!dlFlight.tryStart()) return
        onMessage("Downloading update…")
        io.execute {
            try {
                dir.deleteRecursively()
                dir.mkdirs()
                download(e.url, apk, e.size)
                // Only a file that passes the hash check reaches checkArchive.
                if (!ReleaseLogic.fileMatches(apk, e)) throw IllegalStateException("download does not match the release (size/sha256)")
                checkArchive(apk, e)
                verifiedApk = apk
                ui.post {
                    if (isBusy()) onMessage("Update ready; waits until recording/streaming is finished")
                    else startInstall(apk)
                }
            } catch (ex: Exception) {
                // Removes a partial or rejected file and forgets any verified copy, so the next
                // attempt downloads again.
                apk.delete()
                verifiedApk = null
                ui.post { onMessage("Update failed: ${ex.message}") }
            } finally {
                dlFlight.finish()
            }
        }
    }

    // --- fetch / download / verify ---

    private fun fetch(url: String, max: Int): ByteArray {
        val c = open(url)
        return try {
            c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after each write, so up to one buffer more than max is
                    // held before the throw.
                    if (out.size() > max) throw IllegalStateException("too large")
                }
                out.toByteArray()
            }
        } finally { c.disconnect() }
    }

    private fun open(url: String): HttpURLConnection {
        // A non-https URL throws IllegalArgumentException, which the callers' catch blocks treat
        // like any other failure.
        require(url.startsWith("https://"))
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Together with the no-cache header, this asks that caches not answer the request.
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
    }

    private fun download(url: String, to: File, expected: Long) {
        val c = open(url)
        try {
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            c.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // Never write more than the manifest promises.
                        if (done > expected) throw IllegalStateException("larger than manifest size")
                        out.write(buf, 0, n)
                        // Example: expected 10_000_000 and done 2_500_000 give 25. coerceAtLeast
                        // avoids division by zero, and with expected 0 the first byte already
                        // throws above.
                        val pct = (done * 100 / expected.coerceAtLeast(1)).toInt()
                        // Posts only when the whole percent changes, so there are at most about
                        // 101 progress posts.
                        if (pct != lastPct) { lastPct = pct; ui.post { onProgress(pct) } }
                    }
                }
            }
        } finally { c.disconnect() }
    }

    private fun signers(info: PackageInfo): Set<String> {
        // A missing signingInfo gives an empty set, which then fails the single-signer test in
        // checkArchive.
        val certs = info.signingInfo?.apkContentsSigners ?: emptyArray<Signature>()
        return certs.map { ReleaseLogic.sha256(it.toByteArray()) }.toSet()
    }

    private fun checkArchive(apk: File, e: ReleaseLogic.Entry) {
        val pm = ctx.packageManager
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        // Reads the downloaded file directly, without installing it.
        val arch = pm.getPackageArchiveInfo(apk.path, flags) ?: throw IllegalStateException("not a valid APK")
        if (arch.packageName != ctx.packageName) throw IllegalStateException("wrong package")
        if (arch.longVersionCode != e.versionCode) throw IllegalStateException("wrong version")
        val archSigners = signers(arch)
        // These are the signers of the currently installed package. The downloaded archive must
        // have this same set.
        val mine = signers(pm.getPackageInfo(ctx.packageName, flags))
        // Exactly one signer, matching the pinned cert and the installed app's signers.
        if (archSigners.size != 1 || archSigners != setOf(e.signerSha256) || archSigners != mine)
            throw IllegalStateException("signer mismatch")
    }

    // --- install ---

    private fun startInstall(apk: File) {
        // If the permission is missing, the user is sent to settings. Tapping Update again goes
        // through install() and reuses verifiedApk without downloading.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            onMessage("Allow installs from this app, then tap Update again")
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // Repeated calls do nothing, so it is harmless after onResume has already registered the
        // receiver.
        registerStatusRx()
        io.execute {
            var sid = -1
            try {
                val pi = ctx.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(ctx.packageName)
                sid = pi.createSession(params)
                // The id is recorded before commit, so the receiver accepts the status broadcast
                // for this session.
                sessions.add(sid)
                pi.openSession(sid).use { session ->
                    apk.inputStream().use { input ->
                        session.openWrite("update.apk", 0, apk.length()).use { out ->
                            input.copyTo(out)
                            session.fsync(out)
                        }
                    }
                    // The installer fills status extras into the intent, so it must be mutable.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    // Using sid as the request code gives each session its own PendingIntent.
                    // setPackage limits delivery to this app.
                    val pending = PendingIntent.getBroadcast(
                        ctx, sid, Intent(action).setPackage(ctx.packageName), flags
                    )
                    session.commit(pending.intentSender)
                }
            } catch (e: Exception) {
                // A session that was created but not committed is abandoned with its staged data.
                if (sid != -1) runCatching { ctx.packageManager.packageInstaller.abandonSession(sid) }
                ui.post { onMessage("Install failed: ${e.message}") }
            }
        }
    }

    private fun registerStatusRx() {
        if (statusRx != null) return
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val sid = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                // Ignores broadcasts without a session id or for sessions this instance did not
                // create.
                if (sid == -1 || !sessions.contains(sid)) return
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
                    PackageInstaller.STATUS_SUCCESS -> { sessions.remove(sid) }
                    // The id stays in the set because a final status follows after the user
                    // answers.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    else -> {
                        sessions.remove(sid)
                        verifiedApk?.delete()
                        verifiedApk = null
                        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "cancelled"
                        onMessage("Install did not finish: $msg")
                    }
                }
            }
        }
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending to this
        // receiver. Older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(rx, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(rx, IntentFilter(action))
        }
        statusRx = rx
    }
}
