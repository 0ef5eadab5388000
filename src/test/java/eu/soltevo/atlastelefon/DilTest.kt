package eu.soltevo.atlastelefon

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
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
import java.io.File

/** Settings through pairing and a 401, the texts following the page's language. */
@RunWith(RobolectricTestRunner::class)
class DilTest {
    private val s = AtlasSunucu("127.0.0.1", 0, null).baslat()

    @After fun kapat() { s.durdur(); Kabuk.yokEt(); Dil.ayarla("tr") }

    @Test fun eslesmeSaklanirSayfa401IleUnutulur() {
        val c = RuntimeEnvironment.getApplication()
        assertNull(Eslesme.eslestir(c, Eslesme.coz(s.baglanti())!!))
        Ayarlar(c).let { assertTrue(it.eslesmis); assertEquals(s.adres(), it.sunucu); assertFalse(it.gomuluAg) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val w = Kabuk.web!!
        val istek = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(s.adres() + "/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(w).webViewClient.onReceivedHttpError(w, istek, WebResourceResponse("text/plain", "utf-8", 401, "Unauthorized", null, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Ayarlar(c).eslesmis)
        assertTrue(Gunluk.metin().contains("EŞLEŞME geçersiz (401)"))
    }

    @Test fun metinlerSayfaninDilineUyar() {
        val tr = L("Atlas {kod} döndü.", "kod" to 500)
        assertEquals("Atlas 500 döndü.", tr)
        Dil.ayarla("en-US")
        Dil.ayarla(""); Dil.ayarla("fr")
        assertEquals("Atlas returned 500.", L("Atlas {kod} döndü.", "kod" to 500))
        assertTrue(QrTarayici.IPUCU.startsWith("Open the Atlas page") && QrTarayici.KAMERA_IZNI.startsWith("Scanning the code"))
        Dil.ayarla("tr-TR")
        assertEquals(tr, L("Atlas {kod} döndü.", "kod" to 500))
        assertTrue(QrTarayici.IPUCU.startsWith("Bilgisayarında"))
    }

    /** Every L("…") text in the code, joined across "+" and unescaped, has an English version. */
    @Test fun herMetninIngilizcesiVar() {
        val parca = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")
        val eksik = File("src/main/java").walk().filter { it.isFile }.flatMap { f ->
            Regex("(?<![\\w.])L\\(\\s*(\"(?:[^\"\\\\]|\\\\.)*\"(?:\\s*\\+\\s*\"(?:[^\"\\\\]|\\\\.)*\")*)").findAll(f.readText())
                .map { m -> parca.findAll(m.groupValues[1]).joinToString("") { it.groupValues[1] }.replace("\\n", "\n").replace("\\\"", "\"") }
        }.filter { it !in Dil.ingilizce }.toList()
        assertEquals(emptyList<String>(), eksik)
    }
}
