/*
 * The page's microphone request and file chooser through Kabuk's chrome client and MainActivity:
 * granted at once, or asked from Android and answered by its reply; picked files reach the page
 * once, a cancel gives null.
 */
package eu.soltevo.atlastelefon

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as SES
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The page's microphone request and file chooser through Kabuk's chrome client and MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SayfaIzinTest.Ayristir::class])
class SayfaIzinTest {
    /** The platform's parseResult, the host's part (Robolectric has no WebView provider). */
    @Implements(FileChooserParams::class)
    class Ayristir { companion object { @JvmStatic @Implementation fun parseResult(k: Int, v: Intent?) =
        v?.data?.takeIf { k == RESULT_OK }?.let { arrayOf(it) } } }

    private val s = AtlasSunucu("127.0.0.1", 0, null).baslat()
    private lateinit var a: MainActivity
    /**
     * Read through the shell's current WebView on each use.
     */
    private val krom get() = shadowOf(Kabuk.web).webChromeClient
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Permissions are granted before the activity starts, and the wait for "İZİNLER:" lets the
     * permission chain finish before a test sends page requests.
     */
    @Before fun ac() {
        izinleriVer(); Gunluk.temizle()
        a = eslesmisBaslat(s).get()
        bekle { Gunluk.metin().contains("İZİNLER:") }
    }
    @After fun kapat() { s.durdur(); Kabuk.yokEt() }

    /** The page asks for the microphone; where the app asks Android, Android answers [verildi]. */
    private fun iste(verildi: Boolean? = null) = mutableListOf<String>().also { y ->
        krom.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(s.adres() + "/")
            override fun getResources() = arrayOf(SES)
            // grant records the granted resources and deny records "red", so one list shows the
            // page's outcome.
            override fun grant(r: Array<String>) { y += r }
            override fun deny() { y += "red" }
        })
        idle()
        // Without an expected reply the app is taken to hold the microphone and answer the page at
        // once.
        if (verildi == null) return@also
        val i = shadowOf(a).lastRequestedPermission
        // Joining the lists checks that only RECORD_AUDIO was asked for and that the page has had
        // no answer yet.
        assertEquals(listOf(RECORD_AUDIO), i.requestedPermissions.toList() + y)  // the page still waits
        // The app asks for this permission with request code 21.
        assertEquals(21, i.requestCode)
        // izinYaniti with no permission named plays a refusal.
        if (verildi) izinYaniti(a, RECORD_AUDIO) else izinYaniti(a)
        idle()
    }

    @Test fun mikrofonVarsaVerilirYoksaAndroidaSorulur() {
        assertEquals(listOf(SES), iste())
        assertTrue(Gunluk.metin().contains("SAYFA mikrofon izni verildi"))
        // Revoked, so the next requests must go through Android.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO)
        assertEquals(listOf("red"), iste(false))
        assertEquals(listOf(SES), iste(true))
    }

    @Test fun seciciDosyalariBirKezVerirVazgecNullVerir() {
        val p = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null; override fun getFilenameHint() = null
        }
        // Each delivery to the callback is recorded, so a second delivery would show as a second
        // entry.
        fun sec(k: Int, v: Intent?) = mutableListOf<List<Uri>?>().also { y ->
            krom.onShowFileChooser(Kabuk.web!!, { y += it?.toList() }, p)
            idle()
            val i = shadowOf(a).nextStartedActivityForResult
            // The chooser is started with request code 30.
            assertEquals(30, i.requestCode)
            shadowOf(a).receiveResult(i.intent, k, v)
            idle()
        }
        val u = listOf(Uri.parse("content://a/1"), Uri.parse("content://a/2"))
        // The result carries only clipData and no data, so the shadow parseResult would give null;
        // both URIs reaching the page must come from the app reading clipData.
        val c = ClipData.newRawUri("", u[0]).apply { addItem(ClipData.Item(u[1])) }
        val ok = sec(RESULT_OK, Intent().apply { clipData = c })
        assertEquals(listOf(null), sec(RESULT_CANCELED, null))
        // Checked after the cancel run, so this list still holding one entry shows the files were
        // delivered once.
        assertEquals(listOf(u), ok)
    }
}
