/*
 * Helpers that several tests share: bekle runs the main looper, with real time for the app's
 * worker threads, until a condition holds; eslesmisBaslat starts MainActivity with the stand-in
 * server's pairing link and returns once Kabuk has loaded the paired address; izinleriVer grants
 * what the main permission chain asks for, and the battery exemption, so the chain asks nothing;
 * anaCerceve is the page's main-frame request as the WebView hands it to its client.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

fun bekle(kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + 15_000
    while (!kosul() && System.currentTimeMillis() < son) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
    }
    assertTrue(Gunluk.metin(), kosul())
}

fun eslesmisBaslat(s: AtlasSunucu): ActivityController<MainActivity> {
    val c = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(s.baglanti()))).setup()
    bekle { Kabuk.web?.let { shadowOf(it).lastLoadedUrl } == s.adres() + "/" }
    return c
}

fun izinleriVer() {
    val uyg = RuntimeEnvironment.getApplication()
    shadowOf(uyg).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(uyg.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(uyg.packageName, true)
}

fun anaCerceve(adres: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(adres)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
