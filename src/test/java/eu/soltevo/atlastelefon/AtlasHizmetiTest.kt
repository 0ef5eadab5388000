/*
 * The background service: MainActivity starts it after the permission chain and the turn-off
 * action of its notification stops it; after an update Acilis starts it with an off-screen page
 * that it probes, and after a boot Acilis leaves a turned-off Atlas off.
 */
package eu.soltevo.atlastelefon

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** The background service: started by MainActivity or by Acilis, turned off from its notification. */
@RunWith(RobolectricTestRunner::class)
class AtlasHizmetiTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null unless a test builds the activity, so kapat's safe calls skip it otherwise.
     */
    private var ekran: ActivityController<MainActivity>? = null
    private var hizmet: ServiceController<AtlasHizmeti>? = null

    @Before fun hazirla() { Gunluk.temizle() }

    /**
     * The service is destroyed only if it is still running, because the first test destroys it
     * itself. izinlerTamam is static and is reset so the next test's permission chain runs again.
     */
    @After fun kapat() {
        ekran?.pause()?.stop()?.destroy()
        if (AtlasHizmeti.calisiyor) hizmet?.destroy()
        Kabuk.yokEt(); Kabuk.izinlerTamam = false
    }

    /**
     * Writes the server address and device key straight into the settings, so the app counts as
     * paired without any pairing exchange.
     */
    private fun eslestir() = Ayarlar(app).run { sunucu = "http://127.0.0.1:9"; cihazAnahtari = "anahtar" }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due. It shadows the
     * shared bekle(kosul) by its Long parameter.
     */
    private fun bekle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Plays the end of the page's load (Robolectric's WebView loads nothing). */
    private fun yuklendi(w: WebView) = w.webViewClient.onPageFinished(w, shadowOf(w).lastLoadedUrl)

    /** Starts the service from the start that the app asked of Android. */
    private fun hizmetiKur(): AtlasHizmeti {
        // Takes the service start the app asked for off Robolectric's queue, so each start can be
        // consumed only once.
        val niyet = shadowOf(app).nextStartedService
        assertEquals(AtlasHizmeti::class.java.name, niyet.component!!.className)
        hizmet = Robolectric.buildService(AtlasHizmeti::class.java, niyet).create().startCommand(0, 1)
        return hizmet!!.get()
    }

    @Test fun uygulamadanBaslarBildirimdenKapanir() {
        eslestir()
        izinleriVer()
        ekran = Robolectric.buildActivity(MainActivity::class.java).setup()
        yuklendi(Kabuk.web!!)
        // Gives the start that follows the page load and the permission chain time to run.
        bekle(500)

        val h = hizmetiKur()
        assertTrue(AtlasHizmeti.calisiyor)
        // Started from the app with the microphone granted, the service runs with both the
        // phone-call and the microphone types.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            h.foregroundServiceType)
        val n = shadowOf(h).lastForegroundNotification
        assertEquals(Bildirim.KANAL_HIZMET, n.channelId)
        assertTrue(Gunluk.metin().contains("HİZMET başladı (uygulamadan, mikrofon var)"))

        val eylem = n.actions.single()
        assertEquals("Kapat", eylem.title)
        eylem.actionIntent.send()
        // The action's intent starts the service again, so the service is driven with that intent
        // as its second start command.
        hizmet!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        bekle(100)
        assertTrue(Ayarlar(app).kapatildi)
        assertTrue(ekran!!.get().isFinishing)
        assertNull(Kabuk.web)
        assertTrue(shadowOf(h).isStoppedBySelf)
        hizmet!!.destroy()
        assertFalse(AtlasHizmeti.calisiyor)
    }

    @Test fun guncellemedenSonraArkaPlandaEkransizKurarVeYoklar() {
        eslestir()
        Acilis().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(Gunluk.metin().contains("AÇILIŞ (uygulama güncellendi): Atlas arka planda açılıyor (mikrofon uygulama açılınca)"))

        val h = hizmetiKur()
        // Started in the background, the service runs with the phone-call type only. The log says
        // the microphone waits for the app to open.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL, h.foregroundServiceType)
        val w = Kabuk.web!!
        assertNull(Kabuk.ekran())
        // No activity exists, so the page lives in a WebView that is attached to no window.
        assertNull(w.parent)
        assertEquals("http://127.0.0.1:9/", shadowOf(w).lastLoadedUrl)
        yuklendi(w)
        bekle(5000)
        // After 5 s the service probes the loaded page by evaluating "1" in it.
        assertEquals("1", shadowOf(w).lastEvaluatedJavascript)
        bekle(10_000)
        // Another 10 s without a reply from the page is logged as unanswered.
        assertTrue(Gunluk.metin().contains("sn'dir cevap vermiyor"))
    }

    @Test fun acilisAtlasiKapaliBirakir() {
        // This first update comes before pairing.
        Acilis().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        eslestir()
        Acilis().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Gunluk.metin().contains("AÇILIŞ (telefon açıldı): Android 15+ açılışta arka plan hizmetine izin vermiyor"))
        Ayarlar(app).kapatildi = true
        Acilis().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(Gunluk.metin().contains("AÇILIŞ (uygulama güncellendi): Atlas kullanıcı tarafından kapatılmıştı"))
        // The queue is drained only when a service is started, so a null here shows that none of
        // the three broadcasts started the service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
