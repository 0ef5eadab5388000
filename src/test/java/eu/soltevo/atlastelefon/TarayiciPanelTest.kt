/*
 * The in-app browser opened by the page (AtlasTelefon.tarayici), its back key and its vault
 * hook.
 */
package eu.soltevo.atlastelefon

import android.app.KeyguardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The in-app browser opened by the page (AtlasTelefon.tarayici), its back key and its vault hook. */
@RunWith(RobolectricTestRunner::class)
class TarayiciPanelTest {
    /**
     * A new instance is made for each test, so each test gets its own server on a free port.
     */
    private val s = AtlasSunucu("127.0.0.1", 0, null).baslat()
    private val giris get() = "http://localhost:${s.port()}/giris"
    private lateinit var a: MainActivity

    /**
     * Nine back presses are more than the tabs any test here leaves open, so every tab is closed
     * before the server stops.
     */
    @After fun kapat() { repeat(9) { TarayiciPanel.geriTusu() }; s.durdur(); Kabuk.yokEt() }

    /**
     * Runs the main-thread work that the bridge calls post, so their views exist before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Calls a page bridge method (AtlasTelefon or __atlasKasa) as the page's script would. */
    private fun cagir(w: WebView?, nesne: String, ad: String, json: String) {
        val o = shadowOf(w).getJavascriptInterface(nesne)
        // Looks up the one-String overload by name; isAccessible lets reflection call it even when
        // the bridge class is not public.
        o.javaClass.getMethod(ad, String::class.java).apply { isAccessible = true }.invoke(o, json)
        idle()
    }

    /** MainActivity paired through its link with the stand-in server; the page opens [url]. */
    private fun sekmeAc(url: String): WebView {
        // Only the first call pairs and starts the activity; later calls open further tabs in the
        // same activity.
        if (!::a.isInitialized) {
            a = eslesmisBaslat(s).get()
        }
        cagir(Kabuk.web, "AtlasTelefon", "tarayici", """{"url":"$url"}""")
        // For a URL that is refused, this is still the tab that was in front before.
        return TarayiciPanel.ondeki()!!
    }

    /**
     * A depth-first search for the first TextView whose text matches exactly.
     */
    private fun dugme(v: View, metin: String): View? = when {
        v is TextView && v.text.toString() == metin -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { dugme(v.getChildAt(it), metin) }
        else -> null
    }

    @Suppress("DEPRECATION")
    @Test fun sekmelerUstusteAcilirGeriTusuTekTekKapatir() {
        val w1 = sekmeAc(giris)
        assertEquals(giris, shadowOf(w1).lastLoadedUrl)
        assertTrue(w1.settings.javaScriptEnabled && w1.settings.domStorageEnabled)
        // The tab's WebView sits two levels below the panel body, which must come after Kabuk.web
        // in the root so that it is drawn on top.
        val govde = w1.parent.parent as View
        val kok = govde.parent as ViewGroup
        assertTrue(kok.indexOfChild(govde) > kok.indexOfChild(Kabuk.web))
        assertEquals(View.VISIBLE, govde.visibility)

        val w2 = sekmeAc("https://example.com/")
        assertTrue(w2 !== w1 && TarayiciPanel.icinde(w1))
        assertEquals(View.GONE, w1.visibility)
        // Both schemes are refused and logged, and the front tab stays w2.
        for (u in listOf("javascript:alert(1)", "file:///sdcard/a.html")) sekmeAc(u)
        assertSame(w2, TarayiciPanel.ondeki())
        assertTrue(Gunluk.metin().contains("TARAYICI açılmadı: yalnız http/https (javascript)"))
        assertTrue(Gunluk.metin().contains("TARAYICI açılmadı: yalnız http/https (file)"))
        val w3 = sekmeAc(giris)
        // The close button removes only the front tab w3 and destroys its WebView, bringing w2
        // back to the front.
        dugme(govde, L("Kapat"))!!.performClick()
        assertTrue(shadowOf(w3).wasDestroyCalled() && TarayiciPanel.ondeki() === w2)

        // The back key first goes back in the tab's history, and closes the tab only when there is
        // none.
        shadowOf(w2).setCanGoBack(true); a.onBackPressed()
        assertEquals(1, shadowOf(w2).goBackInvocations)
        shadowOf(w2).setCanGoBack(false); a.onBackPressed()
        assertTrue(shadowOf(w2).wasDestroyCalled())
        assertSame(w1, TarayiciPanel.ondeki())
        assertEquals(View.VISIBLE, w1.visibility)
        // Closing the last tab hides the panel body; only the next back press sends the task to
        // the background.
        a.onBackPressed()
        assertNull(TarayiciPanel.ondeki())
        assertEquals(View.GONE, govde.visibility)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun sekmedekiGonderimKasayaKaydedilirVeOneriOlur() {
        // The keystore provider must be installed before Kasa asks for keys.
        AndroidKeyStoreYerine.kur()
        val w = sekmeAc(giris)
        // The device is marked secure before the page-finished call that the next assertion
        // expects to inject the __atlasKasaIzle script.
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        w.webViewClient.onPageFinished(w, giris)
        assertTrue(shadowOf(w).lastEvaluatedJavascript.contains("__atlasKasaIzle"))
        cagir(w, "__atlasKasa", "ileti", """{"olay":"gonderim","kullanici":"ali","parola":"Gizli-123"}""")
        dugme(w.parent.parent as View, L("Kaydet"))!!.performClick()
        // bekle waits until the saved password is listed under the host alone, without the port.
        bekle { Kasa.parolalar("localhost").any { it.hesap == "ali" } }

        val w2 = sekmeAc("http://localhost:${s.port()}/baska")
        w2.right = 320; w2.bottom = 400 // Robolectric's WebView takes no frame from layout
        // A focus on a password field in the second tab of the same host is expected to show a
        // suggestion row holding the saved account name.
        cagir(w2, "__atlasKasa", "ileti", """{"olay":"odak","tur":"parola","x":10,"y":10,"w":200,"h":40,"vw":320}""")
        val ali = dugme(w2.parent as View, "ali")!!
        assertEquals(View.VISIBLE, (ali.parent as View).visibility)
    }
}
