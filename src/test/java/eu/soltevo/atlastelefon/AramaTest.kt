/*
 * The page's call tasks through its AtlasTelefon object: the bridge call to Atlas's line and the
 * target, merged into a conference, its ends, and a task that waits for the call permission.
 * Telecom's calls are played through CallHub, the InCallService, against the stand-in Atlas server.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** The page's call tasks through AtlasTelefon: the bridge, its ends, the permission wait. */
@RunWith(RobolectricTestRunner::class)
class AramaTest {
    /**
     * The application instance that every permission grant and system service lookup in this class
     * goes through.
     */
    private val uyg = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter on each use, so it always gives the current Telecom shadow, which
     * records the outgoing calls the app places.
     */
    private val tm get() = shadowOf(uyg.getSystemService(TelecomManager::class.java))
    /**
     * Lazy, so the CallHub service is created only when the first fake call is handed to it in
     * cagri. The tests then drive its onCallAdded and onCallRemoved directly, as Telecom would.
     */
    private val hub by lazy { Robolectric.buildService(CallHub::class.java).create().get() }
    /**
     * Set only in ac. kapat calls s.durdur, so every test must call ac before it ends.
     */
    private lateinit var s: AtlasSunucu
    /**
     * The object the app registered on the WebView under "AtlasTelefon". It is typed Any, so sayfa
     * reaches its methods by reflection.
     */
    private lateinit var js: Any
    // What the app asked Telecom to do with its calls (hang up, merge).
    private val telecom = ArrayList<String>()
    /**
     * Every method the app calls on this adapter lands in the proxy, which appends "name args" to
     * telecom and returns null. Hanging up the call with id "atlas" is recorded as "disconnectCall
     * atlas", and merging is recorded as "conference hedef, atlas".
     */
    private val adaptor = InCallAdapter(Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader,
        arrayOf(IInCallAdapter::class.java), InvocationHandler { _, m, a ->
            telecom += "${m.name} ${a.orEmpty().joinToString()}"; null }) as IInCallAdapter)

    /**
     * CallHub.cagrilar is static and outlives the test, so it is cleared here. Kabuk is torn down
     * so the next test builds its page from scratch.
     */
    @After fun kapat() { CallHub.cagrilar.clear(); s.durdur(); Kabuk.yokEt() }

    /** Paired with all permissions, the page loaded, the main permission chain finished. */
    private fun ac(kopruNo: String?): ActivityController<MainActivity> {
        izinleriVer()
        // MANAGE_ONGOING_CALLS is not among the permissions izinleriVer grants. Without it the
        // page's call task first shows the companion dialog, as EslikciTest plays out.
        shadowOf(uyg).grantPermissions("android.permission.MANAGE_ONGOING_CALLS")
        // The log is cleared so that the wait below and later log checks see only this test's
        // lines.
        Gunluk.temizle()
        // Port 0 lets the system pick a free port. kopruNo is the bridge number the server gives
        // out, and null leaves the Atlas line unset.
        s = AtlasSunucu("127.0.0.1", 0, kopruNo).baslat()
        val c = eslesmisBaslat(s)
        bekle { Gunluk.metin().contains("İZİNLER:") }
        // Loads from here on finish as the page would; the page is loaded once more.
        shadowOf(Kabuk.web).performSuccessfulPageLoadClientCallbacks()
        Kabuk.baglanVeYukle()
        bekle { Kabuk.sayfaHazir }
        js = shadowOf(Kabuk.web).getJavascriptInterface("AtlasTelefon")
        return c
    }

    private fun sayfa(ad: String, vararg a: String): Any? {
        // Takes the first method with that name, whatever its parameters are. It then idles the
        // main looper so work the method posted, such as evaluateJavascript, has run before the
        // caller asserts anything.
        val r = js.javaClass.methods.first { it.name == ad }.apply { isAccessible = true }.invoke(js, *a)
        shadowOf(Looper.getMainLooper()).idle()
        return r
    }

    private fun asama() = JSONObject(sayfa("durum") as String).getString("asama")
    private fun son() = shadowOf(Kabuk.web).lastEvaluatedJavascript

    /** A call as Telecom hands it to the InCallService. */
    private fun cagri(id: String, no: String?, durum: Int, ozellik: Int = 0): Call {
        // Call has no public constructor. The id given here becomes the name the recording adapter
        // logs, and 35 is passed as the target SDK.
        val c = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null),
            from(String::class.java, id), from(InCallAdapter::class.java, adaptor),
            from(String::class.java, uyg.packageName), from(Int::class.javaPrimitiveType, 35))
        // The conference call is given a null number, so it has no tel: handle.
        shadowOf(c).setDetails(CallDetailsBuilder.newBuilder().setHandle(no?.let { Uri.fromParts("tel", it, null) })
            .setState(durum).setCallProperties(ozellik).build())
        // The call's own state is set as well as the state in its details, because Call.getState
        // and details.state are read separately.
        shadowOf(c).setState(durum)
        hub.onCallAdded(c)
        return c
    }

    private fun Call.ol(durum: Int) {
        // Keeps the handle and marks the end as REMOTE, which the end report prints as "KAPANDI
        // (REMOTE)". triggerStateChanged then tells CallHub's callbacks.
        shadowOf(this).setDetails(CallDetailsBuilder.newBuilder().setHandle(details.handle).setState(durum)
            .setDisconnectCause(DisconnectCause(DisconnectCause.REMOTE)).build())
        shadowOf(this).setState(durum); shadowOf(this).triggerStateChanged(durum)
    }

    @Test fun aramaKopruyuKurarBirlestirirHedefKapatincaBiter() {
        ac("+90 555 000 00 00")
        sayfa("arama", """{"id":"g1","numara":"+90 532 111 22 33"}""")
        // The bridge number is fetched from the server off the main thread, so the test waits
        // until the first outgoing call, the one to Atlas's line, appears.
        bekle { tm.allOutgoingCalls.size == 1 }
        assertTrue(s.istekler().any { it.startsWith("GET /api/telefon/kopru") })
        assertEquals("+90 555 000 00 00", tm.lastOutgoingCall.address.schemeSpecificPart)
        val asamalar = arrayListOf(asama())
        val atlas = cagri("atlas", "+905550000000", Call.STATE_DIALING)
        // Once Atlas's line is active, the app dials the target, and the task moves to
        // HEDEF_ARANIYOR.
        atlas.ol(Call.STATE_ACTIVE); asamalar += asama()
        assertEquals("+90 532 111 22 33", tm.lastOutgoingCall.address.schemeSpecificPart)
        atlas.ol(Call.STATE_HOLDING)
        val hedef = cagri("hedef", "05321112233", Call.STATE_DIALING)
        // With Atlas on hold and the target active, the app asks Telecom to merge, naming the
        // target first.
        hedef.ol(Call.STATE_ACTIVE); asamalar += asama()
        assertTrue(telecom.toString(), telecom.contains("conference hedef, atlas"))
        // A second task during the bridge is refused.
        sayfa("arama", """{"id":"g2","numara":"112"}""")
        assertEquals("""window.atlasAramaSonuc && window.atlasAramaSonuc({"id":"g2","durum":"reddedildi","mesaj":"Atlas şu an başka bir aramada."})""", son())
        // Only a call carrying PROPERTY_CONFERENCE moves the task to BAGLANDI.
        cagri("konf", null, Call.STATE_ACTIVE, Call.Details.PROPERTY_CONFERENCE); asamalar += asama()
        hedef.ol(Call.STATE_DISCONNECTED); asamalar += asama()
        assertEquals(listOf("ATLAS_ARANIYOR", "HEDEF_ARANIYOR", "BIRLESTIRILIYOR", "BAGLANDI", "BITTI"), asamalar)
        // When the target hangs up, the app ends the Atlas leg, and only that leg. The target is
        // already gone.
        assertEquals(listOf("disconnectCall atlas"), telecom.filter { it.startsWith("disconnect") })
        // The end report is sent to /api/diag with numbers cut to their last four digits, such as
        // "…0000" and "…2233".
        assertTrue(son(), son().startsWith("fetch('/api/diag'") && son().contains("ARAMA g1 bitti: Aranan kişi kapattı.") &&
            son().contains("KÖPRÜ aranıyor: …0000") && son().contains("ÇAĞRI …2233 durum: KAPANDI (REMOTE)"))
        assertFalse(Gunluk.metin().contains("111 22 33") || Gunluk.metin().contains("1112233"))
    }

    @Test fun aramaBitirVeKopruBitirKopruyuKapatir() {
        ac("+90 555 000 00 00")
        // Two rounds: the task is ended once by its id and once through kopruBitir. Each round
        // must leave the task at BITTI and hang up the Atlas leg.
        for ((i, bitir) in listOf({ sayfa("aramaBitir", "g3") }, { sayfa("kopruBitir") }).withIndex()) {
            sayfa("arama", """{"id":"g3","numara":"0532 111 22 33"}""")
            // Each earlier round placed two calls, one to Atlas's line and one to the target.
            // Round 0 therefore waits for 1 call and round 1 waits for 3.
            bekle { tm.allOutgoingCalls.size == 2 * i + 1 }
            // The Atlas number is given here without "+", and the call still counts as Atlas's
            // line.
            val atlas = cagri("atlas$i", "905550000000", Call.STATE_ACTIVE)
            assertEquals("HEDEF_ARANIYOR", asama())
            bitir()
            assertEquals("BITTI", asama())
            assertTrue(telecom.contains("disconnectCall atlas$i"))
            assertTrue(son().startsWith("fetch('/api/diag'") && son().contains("ARAMA g3 bitti"))
            // The ended Atlas call is removed from CallHub so round two starts without it.
            hub.onCallRemoved(atlas)
        }
    }

    @Test fun izinsizGorevBekler_zincirdenSonra404leBiter() {
        // No bridge number is given, so the server has no Atlas line to hand out.
        val c = ac(null)
        shadowOf(uyg).denyPermissions(Manifest.permission.CALL_PHONE)
        // CALL_PHONE is taken away and the page is sent to the background. The task therefore has
        // to wait.
        c.pause().stop()
        sayfa("arama", """{"id":"g4","numara":"+90 532 111 22 33"}""")
        assertTrue(son(), son().contains("""{"id":"g4","durum":"bekliyor""""))
        // The notification opens MainActivity with "arama_izni"; the call-permission chain asks.
        val n = shadowOf(uyg.getSystemService(NotificationManager::class.java)).getNotification(2)
        // The notification with id 2 reopens MainActivity with its saved intent, and the
        // call-permission chain then asks for CALL_PHONE.
        c.newIntent(shadowOf(n.contentIntent).savedIntent).start().resume()
        bekle { shadowOf(c.get()).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CALL_PHONE) == true }
        izinYaniti(c.get(), Manifest.permission.CALL_PHONE)
        bekle { asama() == "BITTI" }
        assertEquals("Atlas hattı henüz kurulmamış.", JSONObject(sayfa("durum") as String).getString("mesaj"))
        assertTrue(son(), son().contains("ARAMA g4 bitti: Atlas hattı henüz kurulmamış."))
        // The task ends at the missing line before any call is placed.
        assertEquals(0, tm.allOutgoingCalls.size)
    }
}
