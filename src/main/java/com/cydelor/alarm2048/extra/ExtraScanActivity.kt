package com.cydelor.alarm2048.extra

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * QR code challenge. The back camera streams small YUV frames into an ImageReader; each frame's
 * luminance is decoded off the main thread, and the first code read is hashed and submitted.
 * Needs the runtime CAMERA permission; declining only shows a message.
 */
class ExtraScanActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    /**
     * Non-null while the camera is wanted. Camera callbacks run on the main thread and compare
     * their own reader with it, so a camera that opens after onPause is closed at once.
     */
    private var reader: ImageReader? = null
    private var frames: HandlerThread? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /** Frame-thread state: the last text submitted, and whether a submit finished the screen. */
    private var last: String? = null
    private var finished = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val enroll = intent.getStringExtra("occId") == null
        val (root, text) = ExtraProof.layout(
            this, if (enroll) "Scan the code to enroll" else "Scan the code to check in",
        )
        status = text
        setContentView(root)
        status.text = "Point the back camera at the code"
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onRequestPermissionsResult(c: Int, p: Array<out String>, res: IntArray) {
        // An empty result array, as from a cancelled request, also counts as declined.
        if (res.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            status.text = "Camera access was declined. Close this screen; nothing is locked."
        } else start()
    }

    override fun onResume() {
        super.onResume()
        start()
    }

    override fun onPause() {
        stop()
        super.onPause()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private fun start() {
        if (reader != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val cm = getSystemService(CameraManager::class.java)
        val id = runCatching {
            cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            }
        }.getOrNull()
        if (id == null) {
            status.text = "This phone has no back camera (unsupported). Close this screen; nothing is locked."
            return
        }
        val t = HandlerThread("qr-scan").also { it.start() }
        val r = ImageReader.newInstance(W, H, ImageFormat.YUV_420_888, 2)
        r.setOnImageAvailableListener({ onFrame(it) }, Handler(t.looper))
        frames = t
        reader = r
        try {
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    if (reader !== r) { d.close(); return }
                    camera = d
                    capture(d, r)
                }
                override fun onDisconnected(d: CameraDevice) { d.close(); if (camera === d) camera = null }
                override fun onError(d: CameraDevice, error: Int) {
                    d.close()
                    if (camera === d) camera = null
                    status.text = "The camera couldn't be opened"
                }
            }, main)
        } catch (e: Exception) {
            status.text = "The camera couldn't be opened"
            stop()
        }
    }

    /** Streams frames from [d] into [r]; the session feeds only the reader, no preview. */
    @Suppress("DEPRECATION")
    private fun capture(d: CameraDevice, r: ImageReader) {
        try {
            d.createCaptureSession(listOf(r.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    if (reader !== r) { s.close(); return }
                    session = s
                    val req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(r.surface)
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    }.build()
                    runCatching { s.setRepeatingRequest(req, null, main) }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    status.text = "The camera couldn't be started"
                }
            }, main)
        } catch (e: Exception) {
            status.text = "The camera couldn't be started"
        }
    }

    private fun stop() {
        session?.close(); session = null
        camera?.close(); camera = null
        reader?.close(); reader = null
        frames?.quitSafely(); frames = null
    }

    /** Runs on the frame thread. The same text is submitted once, so a wrong code isn't retried per frame. */
    private fun onFrame(r: ImageReader) {
        val img = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
        // stop() may close the reader, and with it this image, while the frame is read.
        val text = try {
            // The Y plane has a pixel stride of 1, but its rows may be padded to rowStride.
            val p = img.planes[0]
            val w = img.width
            val h = img.height
            val y = ByteArray(w * h)
            for (row in 0 until h) {
                p.buffer.position(row * p.rowStride)
                p.buffer.get(y, row * w, w)
            }
            decode(y, w, h)
        } catch (e: IllegalStateException) {
            null
        } finally {
            img.close()
        }
        if (text == null || finished || text == last) return
        last = text
        val (msg, done) = ExtraProof.submit(this, "qr", Enroll.qr(text))
        finished = done
        runOnUiThread {
            status.text = msg
            if (done) status.postDelayed({ finish() }, 800)
        }
    }

    companion object {
        const val W = 640
        const val H = 480

        /** Decodes a QR code from a luminance (Y) frame of w×h bytes; null when none is read. */
        fun decode(y: ByteArray, w: Int, h: Int): String? = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
                PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false)))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
