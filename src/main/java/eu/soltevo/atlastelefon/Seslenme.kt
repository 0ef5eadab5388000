/*
 * The page's notifications. The page calls AtlasTelefon.bildirim (Kabuk.KopruJS), which hands its
 * id, title, text, lock-screen text and time to goster; goster posts them on Bildirim.KANAL_SAYFA
 * under the page's id as the notification tag, so a second goster with the same id replaces the
 * first and kaldir removes it, also after the process restarted. Tapping opens MainActivity with
 * the extra "bildirim" = id; MainActivity.niyetiIsle hands it to Kabuk.bildirimeDokunuldu, which
 * calls kaldir and passes the tap on to the page.
 */
package eu.soltevo.atlastelefon

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Sayfanın bildirimleri: kimlik başına bir bildirim. */
object Seslenme {
    // Sayfa bildirimlerinin ortak numarası; kimlik etiket olarak ayırır.
    private const val NO = 1000

    fun goster(ctx: Context, id: String, baslik: String, metin: String, genel: String, t: Long) {
        // The request code differs per id, so each notification keeps its own "bildirim" extra.
        val ac = PendingIntent.getActivity(ctx, id.hashCode(),
            Intent(ctx, MainActivity::class.java).putExtra("bildirim", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val kilitte = Notification.Builder(ctx, Bildirim.KANAL_SAYFA)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome).setContentText(genel).setWhen(t).build()
        val n = Notification.Builder(ctx, Bildirim.KANAL_SAYFA)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(baslik).setContentText(metin)
            .setWhen(t).setShowWhen(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(kilitte)
            .setContentIntent(ac).setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java)?.notify(id, NO, n)
    }

    fun kaldir(ctx: Context, id: String) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(id, NO)
    }
}
