/*
 * MainActivity's main permission chain with refusals, answered as the system answers: the
 * chain goes on, the service starts, and the background warning comes once, not on the next start.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.app.Activity
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The main permission chain with refusals: it goes on, the service starts, the warning comes once. */
@RunWith(RobolectricTestRunner::class)
class IzinZinciriTest {
    private val uyg = RuntimeEnvironment.getApplication()
    private val s = AtlasSunucu("127.0.0.1", 0, null).baslat()

    @After fun kapat() { s.durdur(); Kabuk.yokEt() }

    /** Runs the chain on a started activity: the microphone and notifications are granted, the contacts and the battery refused. */
    private fun zincir(a: MainActivity, kacinci: Int) {
        val ilk = kacinci == 1
        if (ilk) {
            bekle { gunlukta("İZİN isteniyor: RECORD_AUDIO") == 1 }
            izinYaniti(a, Manifest.permission.RECORD_AUDIO)
            bekle { gunlukta("İZİN isteniyor: CALL_PHONE, READ_PHONE_STATE, READ_CONTACTS") == 1 }
            izinYaniti(a, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
            bekle { gunlukta("İZİN isteniyor: POST_NOTIFICATIONS") == 1 }
            izinYaniti(a, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            bekle { gunlukta("İZİN isteniyor: READ_CONTACTS") == 1 }
            izinYaniti(a)
        }
        bekle { gunlukta("İZİN isteniyor: pil iyileştirmesinden muafiyet") == kacinci }
        val pil = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pil.action)
        shadowOf(a).receiveResult(pil, Activity.RESULT_CANCELED, null)
        bekle { gunlukta("İZİNLER: mikrofon=var arama=var rehber=yok") == kacinci }
        assertEquals(AtlasHizmeti::class.java.name, shadowOf(uyg).nextStartedService.component!!.className)
    }

    @Test fun reddedilenIzinZinciriDurdurmazUyariBirKez() {
        val c = eslesmisBaslat(s)
        zincir(c.get(), 1)
        val uyari = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(uyari.isShowing)
        assertEquals(L("Arka plan izinleri verilmedi: uygulama kapalıyken Atlas seni duymayabilir."), shadowOf(uyari).message)
        uyari.dismiss()
        c.pause().stop().destroy()

        zincir(Robolectric.buildActivity(MainActivity::class.java).setup().get(), 2)
        assertEquals(1, gunlukta("İZİN uyarısı"))
        assertEquals(uyari, ShadowAlertDialog.getLatestAlertDialog())
    }
}
