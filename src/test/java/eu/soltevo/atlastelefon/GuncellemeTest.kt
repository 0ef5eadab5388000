/*
 * The in-app update through MainActivity and Acilis, against the update host stand-in on 443:
 * the notice once, the dialog, the download into the installer session whose results the test
 * plays as the system does, and the clean-up after the package is replaced.
 */
package eu.soltevo.atlastelefon

import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/** The in-app update through MainActivity and Acilis, against the update host stand-in on 443. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GuncellemeTest.Oturum::class])
class GuncellemeTest {
    /**
     * Robolectric's session drops what is written into it and answers a commit at once with no
     * status; this one keeps what is written and the commit's result sender, for the test to answer.
     */
    @Implements(PackageInstaller.Session::class)
    class Oturum : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
            ByteArrayOutputStream().also { yazilan = it }
        @Implementation
        override fun commit(statusReceiver: IntentSender) { sonuc = statusReceiver }
        companion object { var yazilan: ByteArrayOutputStream? = null; var sonuc: IntentSender? = null }
    }

    private val uyg = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(uyg.getSystemService(NotificationManager::class.java)!!)
    private val sunucu = GuncellemeSunucu(443, 30).baslat()

    @Before fun temizle() { Gunluk.temizle(); Oturum.yazilan = null; Oturum.sonuc = null }
    @After fun kapat() = sunucu.durdur()

    private fun baslat() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private val ONAY = "android.content.pm.action.CONFIRM_INSTALL"

    @Test fun acilisBirKezBildirirOndeykenSorar() {
        baslat()
        bekle { nm.size() == 1 }
        val n = nm.getNotification(3)
        assertEquals(Bildirim.KANAL_GUNCELLEME, n.channelId)
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra("guncelle", false))
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.isShowing)
        assertEquals("Sürüm 30 hazır. Şimdi kurulsun mu?", shadowOf(d).message)
        d.dismiss()
        uyg.getSystemService(NotificationManager::class.java)!!.cancelAll()
        baslat()
        bekle { gunlukta("GÜNCELLEME denetlendi: sunucuda 30") == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, nm.size())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test fun bildirimKurarGuncellendiTemizler() {
        val k = baslat()
        bekle { nm.size() == 1 }
        k.newIntent(shadowOf(nm.getNotification(3).contentIntent).savedIntent)
        bekle { Oturum.sonuc != null }
        // The installer as the system plays it: first the user's confirmation, then the result.
        fun sistem(durum: Int, ek: Intent.() -> Unit = {}) {
            Oturum.sonuc!!.sendIntent(uyg, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, durum).apply(ek), null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        sistem(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent(ONAY)) }
        assertTrue(generateSequence { shadowOf(uyg).nextStartedActivity }.any { it.action == ONAY })
        assertEquals(0, gunlukta("GÜNCELLEME kurucu bitirdi"))
        sistem(PackageInstaller.STATUS_SUCCESS)
        assertEquals(1, gunlukta("GÜNCELLEME kurucu bitirdi"))
        val f = File(uyg.filesDir, "guncelleme.apk")
        assertArrayEquals(sunucu.apk(), f.readBytes())
        assertArrayEquals(sunucu.apk(), Oturum.yazilan!!.toByteArray())
        Acilis().onReceive(uyg, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertFalse(f.exists())
        assertEquals(0, nm.size())
    }

    @Test fun eskiSurumVeUlasilamayanSunucuBirSeyDegistirmez() {
        Guncelleme.haber(uyg, 29)
        sunucu.durdur()
        baslat()
        bekle { gunlukta("GÜNCELLEME denetlenemedi") == 1 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, nm.size())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(uyg.getSharedPreferences("ayarlar", 0).all.keys.none { it.startsWith("guncelleme") })
    }
}
