/*
 * Helpers that several tests share: bekle runs the main looper, with real time for the app's
 * worker threads, until a condition holds; eslesmisBaslat starts MainActivity with the stand-in
 * server's pairing link and returns once Kabuk has loaded the paired address; izinleriVer grants
 * what the main permission chain asks for, and the battery exemption, so the chain asks nothing;
 * anaCerceve is the page's main-frame request as the WebView hands it to its client; izinYaniti
 * answers the activity's last permission request as the system does; yuklenen is the address the
 * page's WebView loaded last, and gunlukta counts a text in the app's log.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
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
    bekle { yuklenen() == s.adres() + "/" }
    return c
}

fun yuklenen(): String? = Kabuk.web?.let { shadowOf(it).lastLoadedUrl }

fun gunlukta(metin: String) = Gunluk.metin().split(metin).size - 1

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

/**
 * The given permissions are granted and the others asked for denied, and the answer goes through
 * the activity's dispatch of the permission result, which also ends the request in flight.
 */
fun izinYaniti(a: Activity, vararg verilen: String) {
    val r = shadowOf(a).lastRequestedPermission
    val istenen = r.requestedPermissions
    shadowOf(a.application).grantPermissions(*verilen)
    shadowOf(a.application).denyPermissions(*istenen.filter { it !in verilen }.toTypedArray())
    val sonuc = istenen.map { if (it in verilen) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    ReflectionHelpers.callInstanceMethod<Unit>(a, "dispatchActivityResult",
        from(String::class.java, "@android:requestPermissions:"), from(Int::class.javaPrimitiveType, r.requestCode),
        from(Int::class.javaPrimitiveType, Activity.RESULT_OK), from(Intent::class.java, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, istenen)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, sonuc.toIntArray())),
        from(String::class.java, "izin"))
}
