/*
 * The start and pairing through MainActivity: unpaired it asks for the camera, a pairing link
 * pairs over the backup address or the embedded network's proxy, and a wrong code is shown, with
 * or without a body to the server's 403.
 */
package eu.soltevo.atlastelefon

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start and pairing through MainActivity, against the stand-in Atlas server. */
@RunWith(RobolectricTestRunner::class)
class EslesmeTest {
    /**
     * Keeps every server started so kapat can stop them all, even after a test fails halfway.
     */
    private val sunucular = ArrayList<AtlasSunucu>()

    private fun sunucu(host: String, port: Int) = AtlasSunucu(host, port, null).baslat().also { sunucular += it }

    @After fun kapat() { sunucular.forEach { it.durdur() }; Kabuk.yokEt() }

    /**
     * A null link gives an ACTION_VIEW intent with no data. setup runs the activity through to
     * resume.
     */
    private fun baslat(baglanti: String?) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, baglanti?.let { Uri.parse(it) })).setup().get()

    @Test fun eslesmedenAcilisKameraIster() {
        val a = baslat(null)
        assertTrue(Gunluk.metin().contains("UYGULAMA açıldı sürüm=0.29 eşleşmiş=false"))
        // When unpaired, the only permission asked for is the camera.
        assertEquals(listOf("android.permission.CAMERA"), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun yedekAdresleEslesirVeYukler() {
        val s = sunucu("127.0.0.1", 0)
        eslesmisBaslat(s)
        val token = s.tokenlar().single()
        assertTrue(Gunluk.metin().contains("EŞLEŞME tamam (Tailscale)"))
        assertTrue(Ayarlar(Kabuk.web!!.context).eslesmis)
        // The device token goes into the cookie for the server's address, so the page's own
        // requests carry it.
        assertTrue(CookieManager.getInstance().getCookie(s.adres()).contains("atlas_cihaz=$token"))
        // The settings request runs off the main thread, so the test waits for it to reach the
        // server.
        bekle { s.istekler().any { it.startsWith("GET /api/telefon/ayar token=$token") } }
        shadowOf(Kabuk.web).webViewClient.onPageFinished(Kabuk.web, s.adres() + "/")
        assertTrue(Gunluk.metin().contains("SAYFA yüklendi"))
    }

    @Test fun gomuluAglaVekildenEslesir() {
        val s = sunucu("127.0.0.2", 80)
        baslat(s.gomuluBaglanti())
        bekle { yuklenen()?.startsWith("http://127.0.0.1:") == true }
        assertTrue(Gunluk.metin().contains("EŞLEŞME tamam (gömülü ağ)"))
        assertTrue(s.istekler().first().startsWith("POST /api/telefon/eslestir"))
    }

    @Test fun yanlisKodHataGosterir() {
        val s = sunucu("127.0.0.1", 0)
        val a = baslat(s.baglanti().replace("k=${s.kod()}", "k=yanliskod1"))
        bekle { yazilar(a.window.decorView).any { it.startsWith("Kod geçersiz ya da süresi dolmuş.") } }
        // A 403 with no body says the same.
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A response length of -1 sends the 403 with no body.
        h.createContext("/") { it.sendResponseHeaders(403, -1); it.close() }
        h.start()
        try {
            // The pairing link is written by hand because this server is not an AtlasSunucu.
            val b = baslat("atlastelefon://eslestir?k=yanliskod1&u=http://127.0.0.1:${h.address.port}")
            bekle { yazilar(b.window.decorView).any { it.startsWith("Kod geçersiz ya da süresi dolmuş.") } }
        } finally { h.stop(0) }
    }
}
