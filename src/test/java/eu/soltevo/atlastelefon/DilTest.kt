/*
 * Settings kept through pairing and forgotten on the page's 401, and the texts (L) following
 * the language the page reports.
 */
package eu.soltevo.atlastelefon

import android.os.Looper
import android.webkit.WebResourceResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings through pairing and a 401, the texts following the page's language. */
@RunWith(RobolectricTestRunner::class)
class DilTest {
    private val s = AtlasSunucu("127.0.0.1", 0, null).baslat()

    /**
     * Dil is global, so it is set back to Turkish for the tests that check Turkish texts.
     */
    @After fun kapat() { s.durdur(); Kabuk.yokEt(); Dil.ayarla("tr") }

    @Test fun eslesmeSaklanirSayfa401IleUnutulur() {
        val c = RuntimeEnvironment.getApplication()
        // Eslesme.eslestir returns null here, and the settings read below show the pairing took.
        // The plain link pairs over the backup address, so gomuluAg stays false.
        assertNull(Eslesme.eslestir(c, Eslesme.coz(s.baglanti())!!))
        Ayarlar(c).let { assertTrue(it.eslesmis); assertEquals(s.adres(), it.sunucu); assertFalse(it.gomuluAg) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val w = Kabuk.web!!
        shadowOf(w).webViewClient.onReceivedHttpError(w, anaCerceve(s.adres() + "/"), WebResourceResponse("text/plain", "utf-8", 401, "Unauthorized", null, null))
        // The 401 is handled on posted work, so the looper runs before the pairing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Ayarlar(c).eslesmis)
        assertTrue(Gunluk.metin().contains("EŞLEŞME geçersiz (401)"))
    }

    @Test fun metinlerSayfaninDilineUyar() {
        val tr = L("Atlas {kod} döndü.", "kod" to 500)
        assertEquals("Atlas 500 döndü.", tr)
        // The empty and the unknown language codes that follow leave the English texts in place.
        Dil.ayarla("en-US")
        Dil.ayarla(""); Dil.ayarla("fr")
        assertEquals("Atlas returned 500.", L("Atlas {kod} döndü.", "kod" to 500))
        // The QrTarayici texts follow the language as well, so they are read at use time and not
        // fixed once.
        assertTrue(QrTarayici.IPUCU.startsWith("Open the Atlas page") && QrTarayici.KAMERA_IZNI.startsWith("Scanning the code"))
        // The region suffix is ignored, as it is for "en-US", and the Turkish texts return.
        Dil.ayarla("tr-TR")
        assertEquals(tr, L("Atlas {kod} döndü.", "kod" to 500))
        assertTrue(QrTarayici.IPUCU.startsWith("Bilgisayarında"))
    }
}
