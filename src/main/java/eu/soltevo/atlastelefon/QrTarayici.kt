/*
 * Shows a full-screen live camera preview with a white framing square and a text line at the
 * bottom, and looks for a QR code in preview frames using ZXing. The surface callbacks drive the
 * lifecycle: creating the surface opens the back camera and starts a worker thread, and destroying
 * it releases both. Frames are pulled one at a time: requestFrame arms a one-shot preview
 * callback, the frame is decoded on the worker thread, and either the result or a delayed retry
 * goes back to the main thread. The bulundu callback decides whether a read text ends scanning,
 * and yeniden restarts it.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

// Uygulama içi canlı QR okuyucu — Play Services gerektirmez, ZXing çözücü ile
// çalışır. Masaüstündeki Atlas’ın “Telefonu bağla” penceresindeki QR’ı okur.
class QrTarayici(
    private val activity: Activity,
    private val bulundu: (String) -> Boolean
) : FrameLayout(activity), SurfaceHolder.Callback {
    /**
     * These are getters, so every read calls L again instead of keeping one value; openCamera
     * compares the shown text against two of them.
     */
    companion object {
        val IPUCU: String get() = L("Bilgisayarında Atlas sayfasını aç, “Telefonu bağla”ya dokun ve kodu buraya göster.")
        val KAMERA_ACILAMADI: String get() = L("Kamera açılamadı. Bilgisayarındaki kodu telefonun kendi kamerasıyla da okutabilirsin.")
        val KAMERA_IZNI: String get() = L("Kod okumak için kamera izni gerekiyor. Bilgisayarındaki kodu telefonun kendi kamerasıyla da okutabilirsin.")
    }

    private val surface = SurfaceView(activity)
    private val textView = TextView(activity)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reader = QRCodeReader()
    /**
     * TRY_HARDER makes ZXing spend more effort on each frame in exchange for better detection.
     */
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)
    private var camera: Camera? = null
    private var isciThread: HandlerThread? = null
    private var worker: Handler? = null
    /**
     * This is the size of the delivered frames. It is set in openCamera and read by decode on the
     * worker thread to interpret the byte buffer.
     */
    private var previewWidth = 0
    private var previewHeight = 0

    /**
     * It is written on the main thread and read in decode on the worker thread. Once it is true,
     * requestFrame and decode do nothing.
     */
    @Volatile
    private var finished = false

    init {
        setBackgroundColor(Color.BLACK)
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val frame = View(activity)
        val drawable = GradientDrawable()
        drawable.setStroke(Ui.dp(activity, 2), Color.WHITE)
        drawable.cornerRadius = Ui.dp(activity, 18).toFloat()
        drawable.setColor(Color.TRANSPARENT)
        frame.background = drawable
        frame.alpha = 0.85f
        // A 240 dp square is centred over the preview only as a guide for the user; decoding
        // always uses the whole frame.
        val k = Ui.dp(activity, 240)
        addView(frame, LayoutParams(k, k, Gravity.CENTER))

        textView.setTextColor(Color.WHITE)
        textView.textSize = 16f
        textView.gravity = Gravity.CENTER
        textView.setShadowLayer(8f, 0f, 0f, Color.BLACK)
        val dp = Ui.dp(activity, 24)
        textView.setPadding(dp, dp, dp, dp * 2)
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        yaz(IPUCU)

        surface.holder.addCallback(this)
    }

    /**
     * Posts to the main thread, so it can be called from the worker thread or from camera
     * callbacks.
     */
    fun yaz(s: String) {
        mainHandler.post { textView.text = s }
    }

    /**
     * Clears finished and arms the next frame; scanning resumes only if a camera is currently
     * open.
     */
    fun yeniden() {
        finished = false
        requestFrame()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        openCamera(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, newWidth: Int, newHeight: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        kapat()
    }

    private fun openCamera(holder: SurfaceHolder) {
        // Releases any previous camera and worker thread first, so a repeated surfaceCreated does
        // not leave them open.
        kapat()
        // Without the permission it returns with no camera and no worker, so requestFrame stays
        // inert.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // Kept outside the try so that a camera opened before a failure is released in the catch.
        var c: Camera? = null
        try {
            // Falls back to camera 0 when no back-facing camera exists.
            var index = 0
            for (i in 0 until Camera.getNumberOfCameras()) {
                val info = Camera.CameraInfo()
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    index = i
                    break
                }
            }
            c = Camera.open(index)
            val bilgi = Camera.CameraInfo()
            Camera.getCameraInfo(index, bilgi)
            val donus = when (activity.windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // Example: a camera mounted at 90 with the display at rotation 0 gives 90; with the
            // display at rotation 90 it gives 0.
            c.setDisplayOrientation((bilgi.orientation - donus + 360) % 360)
            val p = c.parameters
            // Picks the supported size whose pixel count is closest to 921,600. For example,
            // 1280x720 (difference 0) beats 1920x1080 (difference 1,152,000).
            p.supportedPreviewSizes.minByOrNull { kotlin.math.abs(it.width * it.height - 921_600) }?.let { p.setPreviewSize(it.width, it.height) }
            if (p.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            } else if (p.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
            c.parameters = p
            // The size is read back after setting because that is the size the frames will
            // actually have.
            previewWidth = c.parameters.previewSize.width
            previewHeight = c.parameters.previewSize.height
            // A preview turned by 90 or 270 degrees has its width and height swapped for layout:
            // (90+360)%180 = 90, so dik is true.
            val dik = (bilgi.orientation - donus + 360) % 180 != 0
            fitSurface(if (dik) previewHeight else previewWidth, if (dik) previewWidth else previewHeight)
            c.setPreviewDisplay(holder)
            c.startPreview()
            camera = c
            // Replaces a leftover error message with the hint once the camera works.
            val s = textView.text.toString()
            if (s == KAMERA_ACILAMADI || s == KAMERA_IZNI) yaz(IPUCU)
            val thread = HandlerThread("qr")
            thread.start()
            worker = Handler(thread.looper)
            isciThread = thread
            requestFrame()
        } catch (e: Exception) {
            Gunluk.yaz("KAMERA açılamadı: ${e.message}")
            try { c?.release() } catch (_: Exception) {}
            yaz(KAMERA_ACILAMADI)
        }
    }

    private fun fitSurface(pw: Int, ph: Int) {
        val w = width
        // Before layout the view has no size, so the surface keeps its current params.
        if (w <= 0) return
        val h = height
        if (h <= 0) return
        // The larger scale makes the preview cover the view, cropped at the centre. A 720x1280
        // preview in a 1080x2000 view gives k = max(1.5, 1.5625) = 1.5625, so the surface is
        // 1125x2000 with its sides cut off.
        val k = maxOf(w.toFloat() / pw, h.toFloat() / ph)
        val lp = surface.layoutParams as LayoutParams
        val yw = (pw * k).toInt()
        val yh = (ph * k).toInt()
        // Identical params are not set again, avoiding another layout request.
        if (lp.width == yw && lp.height == yh) return
        surface.layoutParams = LayoutParams(yw, yh, Gravity.CENTER)
    }

    private fun requestFrame() {
        val c = camera ?: return
        if (finished) return
        try {
            // A one-shot callback delivers exactly one frame, and the next one is requested only
            // after this frame has been judged, so frames never pile up on the worker.
            c.setOneShotPreviewCallback { data, _ ->
                worker?.post { decode(data) }
            }
        } catch (_: Exception) {
        }
    }

    private fun decode(veri: ByteArray?) {
        if (veri == null || finished) return
        val metin: String? = try {
            // Reads only the first previewWidth*previewHeight bytes, which form the luminance
            // plane of the preview buffer.
            val kaynak = PlanarYUVLuminanceSource(veri, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false)
            reader.decode(BinaryBitmap(HybridBinarizer(kaynak)), hints).text
        } catch (_: Exception) {
            null
        } finally {
            // The reader is shared across frames, so it is reset after every attempt, whether it
            // succeeded or not.
            reader.reset()
        }
        if (metin == null) {
            // No code was found, so another frame is tried after 120 ms.
            mainHandler.postDelayed({ requestFrame() }, 120)
            return
        }
        mainHandler.post {
            // Checked again on the main thread because an earlier result may have set finished in
            // the meantime.
            if (finished) return@post
            // A true result accepts the text and stops scanning. A false result waits 600 ms
            // before reading again, so a rejected code is not handed back on every frame.
            if (bulundu(metin)) {
                finished = true
            } else {
                mainHandler.postDelayed({ requestFrame() }, 600)
            }
        }
    }

    /**
     * Detaches the callback before stopping and releasing the camera; a retry still pending
     * afterwards finds camera null and requestFrame returns.
     */
    fun kapat() {
        try {
            camera?.setOneShotPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
        } catch (_: Exception) {
        }
        camera = null
        // quitSafely lets messages that are already due run before the looper stops. Clearing
        // worker makes a late frame callback post nowhere.
        isciThread?.quitSafely()
        isciThread = null
        worker = null
    }
}
