/*
 * Helpers that several tests share: bekle runs the main looper, with real time for the app's
 * worker threads, until a condition holds; eslesmisBaslat starts MainActivity with the stand-in
 * server's pairing link and returns once Kabuk has loaded the paired address.
 */
package eu.soltevo.atlastelefon

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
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
