/*
 * The call companion permission (Eslikci) as MainActivity's call-permission chain asks for it:
 * the candidate watch, the system's window and its results, and why no candidate is found.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.companion.BluetoothDeviceFilter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.companion.AssociationRequest
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The call companion permission (Eslikci) as MainActivity's call-permission chain asks for it. */
@RunWith(RobolectricTestRunner::class)
class EslikciTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ekran: ActivityController<MainActivity>
    /**
     * A getter over the companion manager shadow, which keeps the last association request and its
     * callback.
     */
    private val cdm get() = shadowOf(app.getSystemService(CompanionDeviceManager::class.java))
    private val bt get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before fun hazirla() {
        Gunluk.temizle()
        // The app is paired through settings only. MANAGE_ONGOING_CALLS is left out, so every call
        // task goes through the companion step.
        Ayarlar(app).run { sunucu = "http://127.0.0.1:9"; cihazAnahtari = "anahtar" }
        izinleriVer()
        ekran = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Kabuk.web).performSuccessfulPageLoadClientCallbacks()
        // Lets the permission chain that follows the page load finish before a test starts.
        bekle(500)
    }

    @After fun kapat() {
        // The SDK level is a static field that android12EsliCihazaBaglanir lowers, so it is put
        // back to 35 after every test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        ekran.pause().stop().destroy(); Kabuk.yokEt(); Kabuk.izinlerTamam = false
    }

    private fun bekle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun sayfa(yontem: String, arg: String) {
        val js = shadowOf(Kabuk.web).getJavascriptInterface("AtlasTelefon")
        // Looks up the method taking a single String, and then lets 100 ms pass for what it posts.
        js.javaClass.getMethod(yontem, String::class.java).apply { isAccessible = true }.invoke(js, arg)
        bekle(100)
    }

    /** The page's call task without the companion permission: the explanation, then Devam. */
    private fun devam(id: String) {
        sayfa("arama", """{"id":"$id","numara":"+90 532 111 22 33"}""")
        // The explanation dialog must appear first. Its positive button sends the association
        // request.
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Atlas'ın araması için bir kez onay", shadowOf(d).title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); bekle(100)
    }

    /** The system accepts the association request and the app opens its window; then its result. */
    @Suppress("DEPRECATION") // callOnActivityResult: the window was opened through an IntentSender
    private fun pencere(sonuc: Int): AssociationRequest {
        val istek = cdm.lastAssociationRequest
        // The request always asks for the watch profile.
        assertEquals(AssociationRequest.DEVICE_PROFILE_WATCH, istek.deviceProfile)
        cdm.lastAssociationCallback.onAssociationPending(
            PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender)
        // The app opens the system window for a result with request code 28, and the result is fed
        // back under that same code.
        assertEquals(28, shadowOf(ekran.get()).lastIntentSenderRequest.requestCode)
        shadowOf(ekran.get()).callOnActivityResult(28, sonuc, null); bekle(100)
        return istek
    }

    private fun izinVer() = shadowOf(app).grantPermissions("android.permission.MANAGE_ONGOING_CALLS")

    @Test fun aramaGoreviEslikciIzniniIster() {
        devam("g1")
        // At SDK 35 the first request carries no device filter. Cancelling the window turns the
        // task down with the reason vazgecildi.
        assertTrue(pencere(Activity.RESULT_CANCELED).deviceFilters.isEmpty())
        assertTrue(Gunluk.metin().contains("ARAMA g1 reddedildi: Arama izni verilmedi (vazgecildi)."))

        devam("g2")
        pencere(Activity.RESULT_OK)
        bekle(1000)
        // An accepted window alone does not start the call. The call waits until the permission
        // itself is granted.
        assertFalse(Gunluk.metin().contains("ARAMA g2 basladi"))
        izinVer(); bekle(300)
        // Granting the permission is noticed within 300 ms, and the waiting task starts.
        assertTrue(Gunluk.metin().contains("EŞLİKÇİ izni geldi"))
        assertTrue(Gunluk.metin().contains("ARAMA g2 basladi"))
        // The call is ended so no task carries over.
        sayfa("aramaBitir", "g2")
    }

    /** Android 12 needs a present Bluetooth device: the nearby-devices permission, a bonded candidate, a connection. */
    @Test fun android12EsliCihazaBaglanir() {
        val saat = bt.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bt).setEnabled(true); shadowOf(bt).setBondedDevices(setOf(saat))
        // SDK 32 makes the app pick a real device before it asks.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        devam("g3")
        val iste = shadowOf(ekran.get()).lastRequestedPermission
        // The nearby-devices permission is asked alone, under request code 29.
        assertEquals(29, iste.requestCode)
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, iste.requestedPermissions.single())
        izinYaniti(ekran.get(), Manifest.permission.BLUETOOTH_CONNECT)

        // The bonded watch is named in the request by its address.
        val filtre = pencere(Activity.RESULT_OK).deviceFilters.single() as BluetoothDeviceFilter
        assertEquals("00:11:22:33:44:55", filtre.address)
        // The app opens one GATT connection to the watch. The connection is closed once the call
        // goes ahead.
        val gatt = shadowOf(saat).bluetoothGatts.single()
        shadowOf(saat).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        izinVer(); bekle(500)
        assertTrue(Gunluk.metin().contains("EŞLİKÇİ bağlantı kuruldu"))
        assertTrue(Gunluk.metin().contains("ARAMA g3 basladi"))
        assertTrue(shadowOf(gatt).isClosed)
        sayfa("aramaBitir", "g3")
    }

    /** Why no candidate is found, connected devices first, and a refusal from the system before its window. */
    @Test fun adayYoksaVeSistemReddederse() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val sonuclar = ArrayList<String?>()
        // adayBul reports either the chosen device's address or a reason. sonuclar keeps whichever
        // comes, in order.
        val bul = { Eslikci.adayBul(app) { a, neden -> sonuclar += a?.adres ?: neden } }
        shadowOf(bt).setEnabled(false); bul()
        shadowOf(bt).setEnabled(true); shadowOf(bt).setBondedDevices(emptySet()); bul()
        val bagli = bt.getRemoteDevice("00:00:00:00:00:02").also { shadowOf(it).setConnected(true) }
        // Two bonded devices are set, and only the second is connected. The connected one is
        // chosen even though it is listed second.
        shadowOf(bt).setBondedDevices(linkedSetOf(bt.getRemoteDevice("00:00:00:00:00:01"), bagli)); bul()
        assertEquals(listOf("bt_kapali", "cihaz_yok", "00:00:00:00:00:02"), sonuclar)

        devam("g4")
        // The system fails before it opens any window, and "Timeout." is reported as zaman_asimi.
        cdm.lastAssociationCallback.onFailure("Timeout."); bekle(100)
        assertTrue(Gunluk.metin().contains("ARAMA g4 reddedildi: Arama izni verilmedi (zaman_asimi)."))
    }
}
