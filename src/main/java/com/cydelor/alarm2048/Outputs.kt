/*
 * Drives the alarm's physical outputs from one OutSpec: an alarm-stream volume boost, vibration,
 * the flashlight, and speech followed by sound. Each channel's status string is collected in
 * insertion order. start clears the shared stopped flag and starts each channel; when speech is
 * configured it runs first and hands off to sound through a callback that checks stopped. All
 * timed work is posted to one main-looper Handler, so stop can cancel it in a single call before
 * releasing the player, focus, vibrator, torch and speech engine and restoring the boost.
 * restoreStreamBoost reads a shared-prefs record, so a boost left by a dead process can still be
 * undone.
 */
package com.cydelor.alarm2048

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

/**
 * The configured output set, started and stopped as one unit. Each channel
 * returns a status string instead of throwing.
 */
class Outputs(private val c: Context) {

    /**
     * The ramp ticker, the torch pulse, the speech follow-up and the six-second fallback all post
     * here, so one removeCallbacksAndMessages in stop ends them all.
     */
    private val h = Handler(Looper.getMainLooper())

    /**
     * Volatile so writes are visible to callbacks on other threads; every deferred action checks
     * it, so nothing restarts after stop.
     */
    @Volatile var stopped = false

    private var player: MediaPlayer? = null

    private var focus: AudioFocusRequest? = null

    private var tts: TextToSpeech? = null

    private var started = 0L

    private var torchId: String? = null

    private var torchOn = false

    private var torchCb: CameraManager.TorchCallback? = null

    private val audio get() = c.getSystemService(AudioManager::class.java)

    /**
     * Resolved on each access; on API 31 and later it goes through VibratorManager's default
     * vibrator.
     */
    private val vib: Vibrator
        get() = if (Build.VERSION.SDK_INT >= 31) c.getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") c.getSystemService(Vibrator::class.java)

    /**
     * @param onSoundDone runs when playback ends by itself (non-looping
     * presets). Looping playback only ends through [stop].
     */
    fun start(s: OutSpec, onSoundDone: () -> Unit): Map<String, String> {
        stopped = false
        started = System.currentTimeMillis()
        val r = LinkedHashMap<String, String>()
        if (s.streamBoost) r["streamBoost"] = boost()
        r["vibrate"] = vibrate(s.vibe, s.vibeStrength)
        r["torch"] = torch(s.torch)
        if (s.speak != null) {
            // Sound starts only after speech finishes and only if stop has not run in between; in
            // this branch the map gets a "speak" entry but no "sound" entry.
            r["speak"] = speak(s.speak) { if (!stopped) sound(s, onSoundDone) }
        } else {
            r["sound"] = sound(s, onSoundDone)
        }
        return r
    }

    /** Stops everything and restores the audio stream boost. Idempotent. */
    fun stop() {
        stopped = true
        // A null token removes every pending callback and message, which ends the ramp and pulse
        // loops.
        h.removeCallbacksAndMessages(null)
        player?.let {
            // stop can throw in some player states; release still runs after it.
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        player = null
        focus?.let { try { audio.abandonAudioFocusRequest(it) } catch (_: Exception) {} }
        focus = null
        try { vib.cancel() } catch (_: Exception) {}
        torchOff()
        tts?.let { try { it.stop(); it.shutdown() } catch (_: Exception) {} }
        tts = null
        // This runs even when start never boosted; restoreStreamBoost returns early when no record
        // exists.
        restoreBoost()
    }

    private fun sound(s: OutSpec, done: () -> Unit): String {
        // When Sounds.open returns null, no focus is requested and nothing is stored in player.
        val p = Sounds.open(c, s.soundRes, s.loop) ?: return "no_audio"
        val f = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(Sounds.attrs)
            .setOnAudioFocusChangeListener { }
            .build()
        val got = audio.requestAudioFocus(f)
        focus = f
        // The stopped check keeps a completion that lands after stop from starting the follow-up.
        p.setOnCompletionListener { if (!stopped) done() }
        val t0 = System.currentTimeMillis()
        // The gain is set before start so the first audible output is already at the ramp's
        // starting level.
        applyGain(s, t0, p)
        p.start()
        player = p
        if (s.ramp != null) {
            h.post(object : Runnable {
                override fun run() {
                    // The identity check lets a player from a later start end this older loop; an
                    // exception from a released player also ends it.
                    if (player !== p || stopped) return
                    try { applyGain(s, t0, p) } catch (_: Exception) { return }
                    h.postDelayed(this, 250)
                }
            })
        }
        // A denied focus request does not stop playback; it is only reported as "ok_no_focus".
        return if (got == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "ok" else "ok_no_focus"
    }

    private fun applyGain(s: OutSpec, t0: Long, p: MediaPlayer): Float {
        val g = OutMath.gain(s.volume, s.ramp, System.currentTimeMillis() - t0)
        p.setVolume(g, g)
        return g
    }

    /** Raises the alarm stream to max, saving the prior level in prefs so
     *  [restoreBoost] can return it. */
    private fun boost(): String = try {
        val a = audio
        val max = a.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        val prior = a.getStreamVolume(AudioManager.STREAM_ALARM)
        if (prior >= max) "already_max"
        else {
            // commit writes synchronously before the volume changes, so the record exists even if
            // the process dies right after; "set" stores the level applied, which
            // restoreStreamBoost later compares against.
            c.getSharedPreferences("alarm2048boost", 0).edit()
                .putInt("prior", prior).putInt("set", max).commit()
            a.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
            // The volume is read back, and "ignored" is returned when the device did not apply the
            // change.
            if (a.getStreamVolume(AudioManager.STREAM_ALARM) == max) "ok" else "ignored"
        }
    } catch (e: Exception) {
        "error:${e.javaClass.simpleName}"
    }

    /** Returns a leaked boost to the saved level. */
    fun restoreBoost() = restoreStreamBoost(c)

    private fun vibrate(preset: String, strength: Int): String {
        // Null timings mean the preset produces no vibration.
        val t = OutMath.vibeTimings(preset) ?: return "off"
        val v = vib
        if (!v.hasVibrator()) return "unsupported"
        return try {
            val e = if (v.hasAmplitudeControl())
                // A repeat index of 0 loops the waveform from its start until cancel.
                VibrationEffect.createWaveform(t, OutMath.amplitudes(t, strength), 0)
            else VibrationEffect.createWaveform(t, 0)
            if (Build.VERSION.SDK_INT >= 33)
                v.vibrate(e, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
            else v.vibrate(e, Sounds.attrs)
            if (v.hasAmplitudeControl()) "ok" else "ok_no_amplitude"
        } catch (e: Exception) {
            "error:${e.javaClass.simpleName}"
        }
    }

    private fun torch(mode: String): String {
        if (mode == "off") return "off"
        val cm = c.getSystemService(CameraManager::class.java)
        val id = try {
            // The first camera that reports a flash unit is used; any lookup exception counts as
            // no torch.
            cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (e: Exception) {
            null
        } ?: return "unsupported"
        torchId = id
        val cb = object : CameraManager.TorchCallback() {
            override fun onTorchModeUnavailable(cameraId: String) {
                if (cameraId == id) Log.i("MomAlarm", "torch unavailable (camera in use)")
            }
        }
        torchCb = cb
        // Callbacks are delivered on h; this one only logs.
        cm.registerTorchCallback(cb, h)
        // On failure, torchId and the callback stay set, so torchOff in stop still unregisters
        // them.
        if (!setTorch(true)) return "contention"
        if (mode == "pulse") {
            // In pulse mode the torch toggles once a second, starting one second after it first
            // turns on; the loop ends once stopped is set or torchOff clears torchId.
            h.postDelayed(object : Runnable {
                override fun run() {
                    if (stopped || torchId == null) return
                    setTorch(!torchOn)
                    h.postDelayed(this, 1000)
                }
            }, 1000)
        }
        return "ok"
    }

    private fun setTorch(on: Boolean): Boolean {
        val id = torchId ?: return false
        val cm = c.getSystemService(CameraManager::class.java)
        return try {
            // On API 33 and later the torch turns on at its highest strength level; a maximum of 1
            // or a missing value falls back to plain setTorchMode.
            if (on && Build.VERSION.SDK_INT >= 33) {
                val max = cm.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
                if (max > 1) cm.turnOnTorchWithStrengthLevel(id, max)
                else cm.setTorchMode(id, true)
            } else {
                cm.setTorchMode(id, on)
            }
            // torchOn changes only on success, so each pulse toggles from the torch's actual last
            // state.
            torchOn = on
            true
        } catch (e: CameraAccessException) {
            Log.i("MomAlarm", "torch degraded: ${e.reason}")
            false
        } catch (e: Exception) {
            Log.i("MomAlarm", "torch degraded: $e")
            false
        }
    }

    private fun torchOff() {
        val id = torchId ?: return
        // torchId is cleared first so any later setTorch returns false.
        torchId = null
        val cm = c.getSystemService(CameraManager::class.java)
        try { cm.setTorchMode(id, false) } catch (_: Exception) {}
        torchCb?.let { try { cm.unregisterTorchCallback(it) } catch (_: Exception) {} }
        torchCb = null
        torchOn = false
    }

    private fun speak(text: String, done: () -> Unit): String {
        // These locals are captured by the closures below; the finished flag makes fin call done
        // at most once.
        var finished = false
        var ready = false
        fun fin() {
            if (!finished) {
                finished = true
                // done is posted to h, so it runs on the main thread and stop can drop it before
                // it runs.
                h.post { if (!stopped) done() }
            }
        }
        tts = TextToSpeech(c.applicationContext) { st ->
            if (stopped) return@TextToSpeech
            // If the engine fails to initialize, speech is skipped and the follow-up runs right
            // away.
            if (st != TextToSpeech.SUCCESS) { fin(); return@TextToSpeech }
            // tts is read when the callback runs, so it is null if stop has already cleared it.
            val e = tts ?: return@TextToSpeech
            e.setAudioAttributes(Sounds.attrs)
            e.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String) {}
                override fun onDone(id: String) = fin()
                @Suppress("DEPRECATION")
                override fun onError(id: String) = fin()
            })
            ready = true
            // QUEUE_FLUSH replaces anything queued; if the engine rejects the request, the
            // follow-up runs immediately.
            if (e.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mom") != TextToSpeech.SUCCESS)
                fin()
        }
        // An engine that has not finished within six seconds no longer
        // holds back the follow-up.
        h.postDelayed({ if (!ready || !finished) fin() }, 6000)
        // "ok" is returned before the engine has initialized; a failure shows only as an early
        // follow-up.
        return "ok"
    }
}

/**
 * Returns a leaked alarm-stream boost to its saved level when
 * [OutMath.shouldRestore] agrees, then clears the record. Works from a cold
 * process too, since the record lives in shared prefs.
 */
fun restoreStreamBoost(c: Context) {
    val p = c.getSharedPreferences("alarm2048boost", 0)
    // Without a "set" key no boost is pending, and the record is left untouched.
    if (!p.contains("set")) return
    try {
        val a = c.getSystemService(AudioManager::class.java)
        // OutMath.shouldRestore compares the current alarm volume with the recorded applied level;
        // the default of -1 is passed when the key is absent.
        if (OutMath.shouldRestore(a.getStreamVolume(AudioManager.STREAM_ALARM), p.getInt("set", -1)))
            a.setStreamVolume(AudioManager.STREAM_ALARM, p.getInt("prior", 0), 0)
    } catch (_: Exception) {}
    // The record is cleared whatever the outcome, even after an exception, so each boost is
    // restored at most once.
    p.edit().clear().commit()
}
