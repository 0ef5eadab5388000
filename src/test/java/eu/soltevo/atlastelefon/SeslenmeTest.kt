/*
 * The page's notifications through AtlasTelefon and MainActivity (shown, replaced, tapped back
 * to the page, removed), and the audio summary that the "ses" extra logs.
 */
package eu.soltevo.atlastelefon

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's notifications through AtlasTelefon and MainActivity, and the audio summary. */
@RunWith(RobolectricTestRunner::class)
class SeslenmeTest {
    private val c = RuntimeEnvironment.getApplication()

    @After fun kapat() { Kabuk.yokEt() }

    @Test fun sayfaBildirimiGosterirDokunmaSayfayaDoner() {
        // Port 0 lets the system choose a free port, and the null bridge number makes the server
        // answer the bridge request with 404.
        val s = AtlasSunucu("127.0.0.1", 0, null).baslat()
        try {
            Eslesme.eslestir(c, Eslesme.coz(s.baglanti())!!)
            val ekran = Robolectric.buildActivity(MainActivity::class.java).setup()
            val w = Kabuk.web!!
            // Robolectric's WebView loads nothing, so the test reports the page as finished
            // itself, with the URL the activity last loaded.
            shadowOf(w).webViewClient.onPageFinished(w, shadowOf(w).lastLoadedUrl)
            val js = shadowOf(w).getJavascriptInterface("AtlasTelefon")
            // Finds the bridge method by name through reflection and calls it with the given
            // arguments; of several methods sharing a name, the first one listed is taken.
            fun cagir(ad: String, vararg a: Any) = js.javaClass.methods.first { it.name == ad }.invoke(js, *a)
            val nm = c.getSystemService(NotificationManager::class.java)!!
            // A millisecond time passed as a Double, as a page script's number would be; the
            // notification's when is expected as its Long value.
            val t = 1_700_000_000_000.0

            // The second call reuses tag b1, so it replaces the first notification, and b2 adds
            // the other of the two expected.
            cagir("bildirim", "b1", "Başlık", "Metin", "Yeni ileti", t)
            cagir("bildirim", "b1", "Başlık 2", "Metin 2", "Yeni ileti", t + 1000)
            cagir("bildirim", "b2", "Öteki", "Metin", "Yeni ileti", t)
            assertEquals(2, nm.activeNotifications.size)
            val n = nm.activeNotifications.first { it.tag == "b1" }.notification
            assertEquals(Bildirim.KANAL_SAYFA, n.channelId)
            assertEquals("Başlık 2", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Metin 2", n.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(t.toLong() + 1000, n.`when`)
            // The version shown on a locked screen carries only the fourth argument.
            assertEquals("Yeni ileti", n.publicVersion.extras.getString(Notification.EXTRA_TEXT))

            val dokunma = shadowOf(n.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, dokunma.component!!.className)
            // Delivering the tap's intent to the running activity is expected to clear b1 alone
            // and ask the page to handle it, with 'yok' returned when the page has no handler.
            ekran.newIntent(dokunma)
            assertEquals(listOf("b2"), nm.activeNotifications.map { it.tag })
            assertEquals("window.atlasBildirimDokunuldu?atlasBildirimDokunuldu(\"b1\"):'yok'", shadowOf(w).lastEvaluatedJavascript)
            // Answering the script with the JSON string ok is what the log line below depends on.
            shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
            assertTrue(Gunluk.metin().contains("BİLDİRİM dokunması sayfaya iletildi"))

            cagir("bildirimKaldir", "b2")
            assertEquals(0, nm.activeNotifications.size)
        } finally { s.durdur() }
    }

    @Test fun sesOzetiGunlugeYazilir() {
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("ses", true)).setup()
        assertTrue(Gunluk.metin(), Gunluk.metin().contains("SES kip=NORMAL iletişim="))
    }
}
