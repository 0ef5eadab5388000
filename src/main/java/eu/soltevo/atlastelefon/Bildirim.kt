/*
 * The app's notification channels. MainActivity.onCreate and AtlasHizmeti.onCreate call
 * Bildirim.baslat before anything is posted; it creates, once (it returns when they exist), every
 * channel the app posts on: the service's ongoing notification (KANAL_HIZMET), the page's
 * notifications shown by Seslenme (KANAL_SAYFA), Arama's permission request (KANAL_ARAMA) and
 * Guncelleme's offer (KANAL_GUNCELLEME). The channel names go through L.
 */
package eu.soltevo.atlastelefon

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Bildirim kanalları. */
object Bildirim {
    const val KANAL_HIZMET = "hizmet"
    const val KANAL_SAYFA = "sayfa"
    const val KANAL_ARAMA = "arama"
    const val KANAL_GUNCELLEME = "guncelleme"

    /** Kanalları bir kez kurar (kurulmuşsa dokunmaz). */
    fun baslat(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(KANAL_HIZMET) != null) return
        nm.createNotificationChannels(listOf(
            NotificationChannel(KANAL_HIZMET, L("Atlas açık"), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(KANAL_SAYFA, L("Atlas bildirimleri"), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(KANAL_ARAMA, L("Arama izni"), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(KANAL_GUNCELLEME, L("Güncelleme"), NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }
}
