/*
 * The example start: Android launches MainActivity, here Robolectric does. main runs Baslatici
 * through JUnitCore; Baslatici launches MainActivity (with -Dbaglanti=atlastelefon://... as the
 * intent's data when given), runs the main looper for -Dsure seconds so that pairing and loading
 * happen on their threads, plays the finished load of each address that Kabuk loads (Robolectric's
 * WebView fetches nothing, the host would), and prints the screen's texts and the app's own log.
 */
package eu.soltevo.atlastelefon

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

object Baslat {
    @JvmStatic
    fun main(args: Array<String>) {
        val sonuc = JUnitCore.runClasses(Baslatici::class.java)
        sonuc.failures.forEach { println(it.trace) }
        System.exit(if (sonuc.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Baslatici {
    @Test
    fun baslat() {
        AndroidKeyStoreYerine.kur()
        val baglanti = System.getProperty("baglanti").orEmpty()
        val sure = (System.getProperty("sure") ?: "5").toLong()
        val niyet = Intent(Intent.ACTION_VIEW).setClassName("eu.soltevo.atlastelefon", MainActivity::class.java.name)
        if (baglanti.isNotEmpty()) niyet.data = Uri.parse(baglanti)
        val etkinlik = Robolectric.buildActivity(MainActivity::class.java, niyet).setup().get()
        var oynanan: Pair<WebView, String>? = null
        val bitis = System.currentTimeMillis() + sure * 1000
        while (System.currentTimeMillis() < bitis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val w = Kabuk.web ?: continue
            val url = shadowOf(w).lastLoadedUrl ?: continue
            if (oynanan != w to url) { oynanan = w to url; shadowOf(w).webViewClient.onPageFinished(w, url) }
        }
        println("--- izin istekleri: " + shadowOf(etkinlik).lastRequestedPermission?.requestedPermissions?.joinToString())
        println("--- ekrandaki yazılar: " + yazilar(etkinlik.window.decorView))
        println("--- yüklenen adres: " + Kabuk.web?.let { shadowOf(it).lastLoadedUrl })
        println("--- günlük:\n" + Gunluk.metin())
    }
}

/** The texts of the TextViews under v, as the screen shows them (the start and EslesmeTest). */
internal fun yazilar(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { yazilar(v.getChildAt(it)) }
    else -> emptyList()
}
