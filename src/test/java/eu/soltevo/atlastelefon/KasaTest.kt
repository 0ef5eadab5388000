/*
 * The vault from the settings page (AtlasTelefon.kasa → KasaAyar → Kasa) on the keystore
 * stand-in: opening under the screen lock, cards and passwords added, imported, edited and
 * deleted and kept across a restart (also from the backup of an interrupted write), locking, and
 * KasaMantik's rules.
 */
package eu.soltevo.atlastelefon

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

/** The vault from the settings page (AtlasTelefon.kasa → KasaAyar → Kasa), on the keystore stand-in. */
@RunWith(RobolectricTestRunner::class)
class KasaTest {
    /**
     * Built with each test instance, so every test talks to its own server; kapat stops it.
     */
    private val s = AtlasSunucu("127.0.0.1", 0, null).baslat()
    private lateinit var ak: ActivityController<MainActivity>
    /**
     * Request counter: iste raises it before sending, so the first request carries "1", and cevap
     * can tell this request's answer from an older one that is still the last evaluated script.
     */
    private var no = 0
    /**
     * Set by ac from the open answer and sent with every later request.
     */
    private var jeton = ""

    @Before fun hazirla() { AndroidKeyStoreYerine.kur(); Dil.ayarla("tr"); yenidenBaslat(true) }

    /**
     * Clears Kasa again so the next test does not start with lists still loaded.
     */
    @After fun kapat() { s.durdur(); Kabuk.yokEt(); yenidenBaslat(true) }

    /** Kasa as a new process finds it: nothing in memory (and, with uyg, not yet prepared); the file and keys stay. */
    private fun yenidenBaslat(uyg: Boolean = false) {
        // Kasa keeps its state in static fields (read with a null receiver), reached by reflection
        // and made accessible one by one.
        fun f(ad: String) = Kasa::class.java.getDeclaredField(ad).apply { isAccessible = true }
        if (uyg) f("uyg").set(null, null)
        // With yuklendi false, the next request makes Kasa read its file again, which is how the
        // restart checks see stored data rather than memory.
        f("yuklendi").setBoolean(null, false)
        // The collections are emptied in place; the cast needs each field to hold a
        // MutableCollection, or the test fails here.
        for (a in listOf("parolalar", "kartlar", "sormaParola", "sormaKart")) (f(a).get(null) as MutableCollection<*>).clear()
    }

    /**
     * Dialogs, biometric results and the page's answers arrive as main-looper tasks, so each step
     * runs them before checking.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** MainActivity paired through its link with the stand-in server, the page loaded. */
    private fun sayfa(kilit: Boolean = true): MainActivity {
        ak = eslesmisBaslat(s)
        // The keyguard shadow decides whether a screen lock exists; kilit = false is what produces
        // the kilit-yok answer.
        shadowOf(ak.get().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(kilit)
        return ak.get()
    }

    /** The page's AtlasTelefon.kasa(json) with the session token. */
    private fun iste(islem: String, vararg alan: Pair<String, String>) {
        val d = JSONObject().put("no", "${++no}").put("islem", islem).put("jeton", jeton)
        for ((k, v) in alan) d.put(k, v)
        val o = shadowOf(Kabuk.web).getJavascriptInterface("AtlasTelefon")
        // Made accessible so the call works by reflection, then invoked with the JSON text as the
        // page's bridge call would pass it.
        o.javaClass.getMethod("kasa", String::class.java).apply { isAccessible = true }.invoke(o, d.toString())
        idle()
    }

    /** The answer to the last request, as window.atlasKasaSonuc received it. */
    private fun cevap(): JSONObject {
        // Takes the text after "atlasKasaSonuc(" and drops the final ")":
        // atlasKasaSonuc({"no":"3"}) gives {"no":"3"}; without the marker it gives an empty string
        // and the wait goes on.
        fun son() = shadowOf(Kabuk.web).lastEvaluatedJavascript.orEmpty().substringAfter("atlasKasaSonuc(", "").removeSuffix(")")
        // Waiting for this request's number skips a stale answer to an earlier one.
        bekle { son().contains("\"no\":\"$no\"") }
        return JSONObject(son())
    }

    private fun ac(): JSONObject {
        // The shadow completes the biometric prompt at once; idle delivers the answer, whose token
        // later requests need.
        iste("ac"); ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        return cevap().also { jeton = it.optString("jeton") }
    }

    /** The open dialog's fields, filled with [degerler] where given, then its button pressed. */
    private fun pencere(vararg degerler: String?, dugme: Int = AlertDialog.BUTTON_POSITIVE): List<String> {
        // The latest dialog is the one the last request opened; a dialog with no view has no
        // fields, so only its button is pressed, as for delete confirmations.
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val v = shadowOf(d).view as? ViewGroup
        val alanlar = (0 until (v?.childCount ?: 0)).map { v!!.getChildAt(it) }.filterIsInstance<EditText>()
        // Texts are read before filling so a test can check what an edit dialog was prefilled
        // with.
        val once = alanlar.map { it.text.toString() }
        // zip stops at the shorter list and null skips a field: pencere(null, "08/30") keeps the
        // name and changes only the expiry.
        alanlar.zip(degerler).forEach { (a, y) -> if (y != null) a.setText(y) }
        d.getButton(dugme).performClick(); idle()
        return once
    }

    private fun kartlar(j: JSONObject) = j.getJSONArray("kartlar").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Each password becomes "site/hesap", so one list comparison checks both keys and their order.
     */
    private fun parolalar(j: JSONObject) = j.getJSONArray("parolalar")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).run { getString("site") + "/" + getString("hesap") } } }

    @Test fun acmaEkranKilidiVeIstemeBagli() {
        sayfa(kilit = false)
        iste("ac"); assertEquals("kilit-yok", cevap().getString("hata"))
        shadowOf(ak.get().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // A cancelled biometric session is answered with "red".
        iste("ac"); ShadowBiometricPrompt.cancelCurrentSession(); idle()
        assertEquals("red", cevap().getString("hata"))
        val j = ac()
        assertTrue(j.getBoolean("tamam") && jeton.isNotEmpty() && j.has("kartlar"))
    }

    @Test fun kartEklenirListelenirDuzeltilirSilinirYenidenBaslamadaKalir() {
        sayfa(); ac()
        // Fields in dialog order: number, name, expiry; "7/29" comes back as "07/29", the name as
        // the brand and last four digits.
        iste("kart-ekle"); pencere("4111 1111 1111 1111", "ALİ VELİ", "7/29")
        val k = kartlar(cevap()).single()
        assertEquals(listOf("Visa •••• 1111", "07/29"), listOf(k.getString("ad"), k.getString("skt")))
        // Without uyg the application stays, so Kasa reloads from the same files directory.
        yenidenBaslat()
        iste("liste"); assertEquals(k.toString(), kartlar(cevap()).single().toString())
        // A write cut short on an older system leaves only the atomic file's backup.
        File(ak.get().filesDir, "kasa.bin").renameTo(File(ak.get().filesDir, "kasa.bin.bak")); yenidenBaslat()
        // The same card after the rename shows it was read from kasa.bin.bak.
        iste("liste"); assertEquals(k.toString(), kartlar(cevap()).single().toString())
        iste("kart-duzelt", "kimlik" to k.getString("kimlik"))
        assertEquals(listOf("ALİ VELİ", "07/29"), pencere(null, "08/30"))
        assertEquals("08/30", kartlar(cevap()).single().getString("skt"))
        // No values: the positive button confirms the delete.
        iste("kart-sil", "kimlik" to k.getString("kimlik")); pencere()
        assertTrue(kartlar(cevap()).isEmpty())
    }

    @Test fun parolalarIceAktarilirDuzeltilirSilinir() {
        val a = sayfa(); ac()
        iste("parola-ice-aktar")
        val secici = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to KasaAyar.KOD_DOSYA, secici.intent.action to secici.requestCode)
        val u = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aparolalar.csv")
        shadowOf(a.contentResolver).registerInputStream(u, ("name,url,username,password\n" +
            "A,https://www.example.com/giris,ali,p1\nB,docs.example.io,veli,p2\nC,,can,p3\n").byteInputStream())
        shadowOf(a).receiveResult(secici.intent, Activity.RESULT_OK, Intent().setData(u))
        fun ozet() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }.orEmpty()
        bekle { "alındı" in ozet() }
        assertTrue(ozet().startsWith("2 parola alındı, 1 kayıt atlandı."))
        pencere(dugme = AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("docs.example.io/veli", "www.example.com/ali"), parolalar(cevap()))
        iste("parola-duzelt", "site" to "www.example.com", "hesap" to "ali")
        assertEquals(listOf("ali", "p1"), pencere("ayse", "p9"))
        assertEquals(listOf("docs.example.io/veli", "www.example.com/ayse"), parolalar(cevap()))
        iste("parola-sil", "site" to "docs.example.io", "hesap" to "veli"); pencere()
        assertEquals(listOf("www.example.com/ayse"), parolalar(cevap()))
    }

    @Test fun kilitleVeArkaPlanaGecmeKasayiKilitler() {
        sayfa(); ac()
        iste("kilitle"); assertTrue(cevap().getBoolean("tamam"))
        iste("liste"); assertEquals("kilitli", cevap().getString("hata"))
        // Opened again, then paused: going to the background locks the vault and tells the page
        // through atlasKasaKilitlendi.
        ac(); ak.pause()
        assertTrue(shadowOf(Kabuk.web).lastEvaluatedJavascript.contains("atlasKasaKilitlendi"))
        iste("liste"); assertEquals("kilitli", cevap().getString("hata"))
    }

    @Test fun kasaMantikKurallari() = with(KasaMantik) {
        assertEquals(listOf(1, 2, null, 0), listOf(yakinlik("example.io", "docs.example.io"), yakinlik("a.example.co.uk", "b.example.co.uk"),
            yakinlik("a.co.uk", "b.co.uk"), yakinlik("www.example.com", "example.com")))
        assertEquals(listOf("example.com.tr", "example.com"), listOf(anaAlan("x.example.com.tr"), wwwsuz("www.example.com")))
        // sktYazi pads the month and keeps the year's last two digits: (3, 2007) gives "03/07".
        assertEquals(listOf("JCB", "Visa •••• 1111", "03/07"),
            listOf(tur("3530111333300000"), kartAdi("Visa", "1111"), sktYazi(3, 2007)))
        assertTrue(guvenliKoken("http", "127.0.0.1"))
        assertFalse(guvenliKoken("http", "") || guvenliKoken("http", "example.com"))
    }
}
