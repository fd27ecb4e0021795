/*
 * Runs a short motion check. The "steps" extra picks the mode: a positive value means counting
 * steps from the step counter, and zero or missing means counting shakes from accelerometer
 * samples through ShakeDetector. register() attaches the one needed sensor and is called from
 * onResume and after a permission grant. When the target is reached, done() either confirms
 * enrollment (no occId extra) or submits a proof string through ExtraProof.submit.
 */
package com.cydelor.alarm2048.extra

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView

/**
 * A brief motion check built on accelerometer (shakes) or step-counter (steps) events. Steps
 * need the runtime ACTIVITY_RECOGNITION permission; declining or lacking the sensor only shows
 * a message telling the user to close the screen.
 */
class ExtraMotionActivity : Activity(), SensorEventListener {
    private var sm: SensorManager? = null
    private val shake = ShakeDetector()
    /**
     * A negative value means no baseline yet. The step counter reports a running total, so the
     * first reading is kept and later readings are measured from it.
     */
    private var base = -1f
    private var steps = 0
    /**
     * This is read from the intent on every access, so the mode stays fixed for the life of the
     * activity.
     */
    private val target: Int get() = intent.getIntExtra("steps", 0)
    private val enroll: Boolean get() = intent.getStringExtra("occId") == null
    private lateinit var status: TextView
    /**
     * Stops sensor events from completing the check twice. It is reset when a submit fails, so
     * later events can try again.
     */
    private var finished = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val (root, text) = ExtraProof.layout(
            this,
            if (target > 0) "Walk $target steps to check in" else "Shake the phone to check in",
        )
        status = text
        setContentView(root)
        sm = getSystemService(SensorManager::class.java)
        if (target > 0 && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            // Requested at challenge time so the reason is apparent; a denial is handled below.
            requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 1)
        }
    }

    override fun onRequestPermissionsResult(c: Int, p: Array<out String>, res: IntArray) {
        // An empty result, as from a cancelled request, gives null here and counts as declined.
        if (res.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            status.text = "Step access was declined. Close this screen; nothing is locked."
        } else register()
    }

    override fun onResume() {
        super.onResume()
        register()
    }

    override fun onPause() {
        sm?.unregisterListener(this)
        super.onPause()
    }

    private fun register() {
        val m = sm ?: return
        // Removes any earlier registration first, since onResume and a permission grant can both
        // call this and must not stack listeners.
        m.unregisterListener(this)
        val sensor = if (target > 0) {
            // Returns quietly while permission is pending; the grant path calls register() again.
            if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) return
            m.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        } else {
            m.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        }
        if (sensor == null) {
            status.text = "This phone has no " +
                (if (target > 0) "step counter" else "motion sensor") +
                " (unsupported). Close this screen; nothing is locked."
            return
        }
        m.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        status.text = if (target > 0) "0 / $target steps" else "0 shakes"
    }

    override fun onSensorChanged(e: SensorEvent) {
        if (finished) return
        when (e.sensor.type) {
            Sensor.TYPE_STEP_COUNTER -> {
                // For example, a first reading of 5230 becomes the base, and a later 5250 shows 20
                // steps.
                if (base < 0f) base = e.values[0]
                steps = (e.values[0] - base).toInt()
                status.text = "$steps / $target steps"
                if (steps >= target) done("steps:$steps")
            }
            else -> {
                // Sensor timestamps are in nanoseconds; dividing by 1,000,000 turns them into
                // milliseconds.
                if (shake.onSample(
                        e.timestamp / 1_000_000,
                        e.values[0], e.values[1], e.values[2],
                    )
                ) {
                    status.text = "${shake.count} shakes"
                    if (shake.count >= SHAKES) done("shake:${shake.count}")
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun done(proof: String) {
        finished = true
        if (enroll) {
            status.text = "Motion works on this phone"
            setResult(RESULT_OK)
            // The short delay keeps the message on screen before the activity closes.
            status.postDelayed({ finish() }, 800)
            return
        }
        val (msg, ok) = ExtraProof.submit(this, "motion", proof)
        status.text = msg
        // Once the target is met, every later event meets it again, so a failed submit is retried
        // on the next reading.
        if (ok) status.postDelayed({ finish() }, 800) else finished = false
    }

    companion object {
        const val SHAKES = 10
    }
}
