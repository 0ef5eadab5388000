/*
 * The debug build's extras on MainActivity's intents: a test node and a test address for the
 * page (its 401 keeps the pairing), another phone maker for the autostart step, and the network
 * measurement; each empty value goes back to the real one. Two stand-in servers play the nodes.
 */
package eu.soltevo.atlastelefon

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The debug build's extras through MainActivity: test node, test address, phone maker, measurement. */
@RunWith(RobolectricTestRunner::class)
class DenemeTest {
    private val s = AtlasSunucu("127.0.0.2", 80, null).baslat()
    private val s2 = AtlasSunucu("127.0.0.3", 80, null).baslat()

    @After fun kapat() {
        s.durdur(); s2.durdur(); Kabuk.yokEt()
        Kabuk.denemeAdresi = ""; Kabuk.denemeDugum = ""; ArkaPlanIzni.denemeUretici = null
    }

    /** What the WebView's request to the address would get from the server there, with its cookies. */
    private fun iste(adres: String) = (URL(adres).openConnection() as HttpURLConnection).run {
        CookieManager.getInstance().getCookie(adres)?.let { setRequestProperty("Cookie", it) }
        responseCode.also { disconnect() }
    }

    @Test fun denemeEkleriIslenirBosDegerGeriAlir() {
        izinleriVer()
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse(s.gomuluBaglanti())).putExtra("deneme_uretici", "huawei")).setup()
        bekle { yuklenen()?.startsWith("http://127.0.0.1:") == true }
        val eslesik = yuklenen()!!
        bekle { Gunluk.metin().contains("İZİN isteniyor: otomatik başlatma (huawei): com.huawei.systemmanager.") }
        c.newIntent(Intent().putExtra("deneme_uretici", "")).pause().stop().start().resume()
        bekle { Gunluk.metin().contains("İZİN ayardan dönüldü: arka_kisitli=hayır otomatik_baslatma=gerekmez") }

        c.newIntent(Intent().putExtra("deneme_dugum", "127.0.0.3"))
        bekle { yuklenen() != eslesik }
        assertEquals(401, iste(yuklenen()!!))
        assertEquals(listOf("GET /"), s2.istekler().map { it.substringBefore(" token=") })
        c.newIntent(Intent().putExtra("deneme_dugum", ""))
        bekle { yuklenen() == eslesik }

        c.newIntent(Intent().putExtra("deneme_adres", s2.adres()))
        assertEquals(s2.adres() + "/", yuklenen())
        val w = Kabuk.web!!
        shadowOf(w).webViewClient.onReceivedHttpError(w, anaCerceve(yuklenen()!!),
            WebResourceResponse("text/html", "utf-8", iste(yuklenen()!!), "Unauthorized", null, null))
        bekle { Gunluk.metin().contains("DENEME: sunucu 401 verdi; eşleşme korunuyor") }
        assertEquals("GET / token=" + s.tokenlar().single(), s2.istekler().last())
        assertTrue(Ayarlar(w.context).eslesmis)
        c.newIntent(Intent().putExtra("deneme_adres", ""))
        bekle { yuklenen() == eslesik }

        c.newIntent(Intent().putExtra("olc", true))
        bekle { Gunluk.metin().contains("ÖLÇÜM ") }
        assertTrue(Gunluk.metin(), Gunluk.metin().contains("\"hedef\":\"127.0.0.2:80\""))
    }
}
