/*
 * The user's own call and Atlas speaking, with the service that starts Gorusme and SesKipi
 * running: a ringing or answered call makes the page release the microphone and idle takes it
 * back; while the page reports Atlas speaking, the audio mode is raised for the call microphone
 * and the volume keys set the media volume; below API 31 the speakerphone taken for Atlas is
 * turned off when a call starts.
 */
package eu.soltevo.atlastelefon

import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers.setStaticField

/** The user's own call takes the page's microphone and gives it back; Atlas speaking sets the audio mode. */
@RunWith(RobolectricTestRunner::class)
class GorusmeTest {
    private val uyg = RuntimeEnvironment.getApplication()
    private val am = uyg.getSystemService(AudioManager::class.java)!!
    private lateinit var s: AtlasSunucu
    private lateinit var ekran: ActivityController<MainActivity>
    private lateinit var hizmet: ServiceController<AtlasHizmeti>

    // Gorusme and SesKipi set themselves up once per process, but each test has a new application.
    @Before fun kur() {
        for (a in listOf("kuruldu", "telDinleniyor")) setStaticField(Gorusme::class.java, a, false)
        setStaticField(SesKipi::class.java, "kuruldu", false)
    }

    @After fun kapat() { hizmet.destroy(); s.durdur(); Kabuk.yokEt() }

    /** Paired, chain done, page loaded, and the service the chain started running. */
    private fun ac() {
        izinleriVer(); Gunluk.temizle()
        s = AtlasSunucu("127.0.0.1", 0, null).baslat()
        ekran = eslesmisBaslat(s)
        bekle { Gunluk.metin().contains("İZİNLER:") }
        shadowOf(Kabuk.web).webViewClient.onPageFinished(Kabuk.web, s.adres() + "/")
        hizmet = Robolectric.buildService(AtlasHizmeti::class.java, shadowOf(uyg).nextStartedService).create().startCommand(0, 1)
    }

    private fun son() = shadowOf(Kabuk.web).lastEvaluatedJavascript
    private fun yanit(r: String) = shadowOf(Kabuk.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"$r\"")

    @Test fun kullaniciGorusmesiMikrofonuBirakirBitinceGeriAlir() {
        ac()
        val tm = shadowOf(uyg.getSystemService(TelephonyManager::class.java))
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(son(), son().contains("R.gorusme=true"))
        yanit("birakildi")
        assertTrue(Gunluk.metin().contains("SAYFA mikrofonu bıraktı, bağlantıyı kapattı"))
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        bekle { son().contains("R.gorusme=false") }
        yanit("mikrofon isteniyor")
        assertTrue(Gunluk.metin().contains("SAYFA dinlemeye dönüş: \"mikrofon isteniyor\""))
    }

    // The page listens with the call microphone, as on a phone; notifying re-runs SesKipi's check.
    private fun cagriMikrofonu(bildir: Boolean = false) = shadowOf(am).setActiveRecordingConfigurations(listOf(shadowOf(am)
        .createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.VOICE_COMMUNICATION, uyg.packageName)), bildir)

    private fun konusma(i: String) = shadowOf(Kabuk.web).getJavascriptInterface("AtlasTelefon")
        .let { it.javaClass.getMethod("konusma", String::class.java).invoke(it, i) }

    @Test fun atlasKonusurkenIletisimKipiVeSesTuslari() {
        cagriMikrofonu()
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        ac()
        fun tus() = ekran.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        bekle { am.mode == AudioManager.MODE_NORMAL }
        konusma("basladi")
        bekle { am.mode == AudioManager.MODE_IN_COMMUNICATION }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        assertTrue(tus())
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        konusma("bitti")
        bekle { am.mode == AudioManager.MODE_NORMAL }
        assertFalse(tus())
    }

    @Test fun api31OncesiHoparlorGorusmeyleBirakilir() {
        cagriMikrofonu()
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        ac()
        bekle { am.mode == AudioManager.MODE_NORMAL }
        val sdk = Build.VERSION.SDK_INT
        setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            konusma("basladi")
            bekle { am.mode == AudioManager.MODE_IN_COMMUNICATION }
            cagriMikrofonu(bildir = true)
            bekle { am.isSpeakerphoneOn }
            am.mode = AudioManager.MODE_RINGTONE
            bekle { Gunluk.metin().contains("SES YOLU bırakıldı") }
            assertFalse(am.isSpeakerphoneOn)
        } finally { setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    }
}
