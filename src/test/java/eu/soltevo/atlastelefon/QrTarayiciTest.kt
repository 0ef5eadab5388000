/*
 * Pairing by QR code: a shadow of the camera hands the scanner NV21 preview frames drawn with
 * ZXing; a foreign code is refused without a request, then the stand-in server's link pairs. A
 * camera whose preview display fails is released again.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.io.IOException

private var kamera: Kamera? = null
private var ekranHatasi = false

/**
 * The camera the app opens, kept when the app attaches its preview display (which fails while
 * ekranHatasi is set): while the app has a one-shot preview callback set, it gets one NV21 frame of a QR code.
 */
@Implements(Camera::class)
class Kamera : ShadowCamera() {
    @Implementation override fun setPreviewDisplay(h: SurfaceHolder?) { kamera = this; if (ekranHatasi) throw IOException("yüzey"); super.setPreviewDisplay(h) }

    fun kare(metin: String) {
        val b = parameters.previewSize; val w = b.width; val y = w * b.height
        val m = QRCodeWriter().encode(metin, BarcodeFormat.QR_CODE, w, b.height)
        invokePreviewCallback(ByteArray(y * 3 / 2) { if (it >= y) 128.toByte() else if (m[it % w, it / w]) 0 else -1 })
        setOneShotPreviewCallback(null)
    }
}

/** Pairing by QR code: the scanner's camera frames, a foreign code, then the pairing link. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Kamera::class])
class QrTarayiciTest {
    /** The unpaired screen with a back camera, its preview surface created; returns the screen's root view. */
    private fun tarayici(): View {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val ekran = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        fun bul(v: View): SurfaceView? = v as? SurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { bul(g.getChildAt(it)) } }
        val yuzey = bul(ekran)!!
        shadowOf(yuzey).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(yuzey.holder) }
        return ekran
    }

    @Test fun kameraKoduylaEslesir() {
        val s = AtlasSunucu("127.0.0.1", 0, null).baslat()
        try {
            val ekran = tarayici()
            bekle { kamera?.kare("https://example.com"); yazilar(ekran).any { it.startsWith("Bu bir Atlas kodu değil.") } }
            assertTrue(s.istekler().isEmpty())
            bekle { kamera!!.kare(s.baglanti()); yuklenen() == s.adres() + "/" }
            assertTrue(Gunluk.metin().contains("EŞLEŞME tamam"))
        } finally { s.durdur(); Kabuk.yokEt() }
    }

    @Test fun onizlemeKurulamazsaKameraBirakilir() {
        ekranHatasi = true
        try {
            val ekran = tarayici()
            bekle { yazilar(ekran).any { it.startsWith("Kamera açılamadı.") } }
            assertTrue(kamera!!.isReleased)
        } finally { ekranHatasi = false; Kabuk.yokEt() }
    }
}
