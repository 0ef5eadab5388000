/*
 * Runs on device boot and on this app's own package update, and decides whether to start
 * AtlasHizmeti in the background. The log starts first, and the update step runs only for a
 * package replacement. The service is then skipped if the device is not paired, if the user turned
 * Atlas off, on boot under Android 15+, or if the service or main screen is already active. Every
 * branch that is written to the log names the trigger.
 */
package eu.soltevo.atlastelefon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** Telefon açıldığında veya uygulama güncellendiğinde çalışır. */
class Acilis : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            // Any other broadcast returns before the log is started.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {}
            else -> return
        }
        Gunluk.baslat(c)

        if (i.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            Guncelleme.guncellendi(c)
        }

        val a = Ayarlar(c)
        val neden = if (i.action == Intent.ACTION_BOOT_COMPLETED)
            "telefon açıldı" else "uygulama güncellendi"

        if (!a.eslesmis) return              // eşleşme yapılmamış — Atlas kapalı kalmalı
        if (a.kapatildi) {
            Gunluk.yaz("AÇILIŞ ($neden): Atlas kullanıcı tarafından kapatılmıştı, açılmadı")
            return
        }
        // Android 15+: açılışta arka plan hizmeti başlatılmaz; uygulama açılınca başlar.
        if (i.action == Intent.ACTION_BOOT_COMPLETED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Gunluk.yaz("AÇILIŞ ($neden): Android 15+ açılışta arka plan hizmetine izin vermiyor; uygulama açılınca başlar")
            return
        }
        // Both checks are needed so a boot or an update never starts a second copy while the
        // service is running or the app is in the foreground.
        if (!AtlasHizmeti.calisiyor && !MainActivity.onde) {
            Gunluk.yaz("AÇILIŞ ($neden): Atlas arka planda açılıyor (mikrofon uygulama açılınca)")
            AtlasHizmeti.baslat(c, true)
        } else {
            // Atlas zaten açık.
            Gunluk.yaz("AÇILIŞ ($neden): Atlas zaten açık, dokunulmadı")
        }
    }
}
