/*
 * In-app update. BuildConfig.GUNCELLEME_URL names a JSON object {"versionCode": N, "url": "..."}
 * that describes the latest Android build (url may be relative to the JSON's address). denetle
 * reads it on a worker thread at each start, and haber takes the code that the page reports; a
 * code above BuildConfig.VERSION_CODE reaches duyur on the main thread, which keeps it in the
 * "ayarlar" preferences and announces each version once: a notification (id 3, channel
 * Bildirim.KANAL_GUNCELLEME) that opens MainActivity with "guncelle" = true, and a dialog offering
 * it while MainActivity is in front (ondeyken, called from onStart, remembers the activity and
 * also offers a known version not offered yet). kur reads the JSON again for the APK's address,
 * downloads it into the app's files on a worker thread and writes it into a PackageInstaller
 * session; the session's status comes back to a receiver registered for it, which opens the
 * system's confirmation (the system asks the user) or shows the failure. guncellendi, run by
 * Acilis after the package is replaced, deletes the file and removes the notification.
 */
package eu.soltevo.atlastelefon

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Uygulama içi güncelleme: denetim, duyuru, indirme ve kurulum. */
object Guncelleme {
    private const val BILDIRIM = 3
    private const val SONUC = "eu.soltevo.atlastelefon.GUNCELLEME_SONUCU"
    private val ana = Handler(Looper.getMainLooper())

    /** ondeyken'in gördüğü etkinlik; sürüm o öndeyken bulunursa pencere onda açılır. */
    private var etkin: WeakReference<Activity>? = null

    private fun ayar(c: Context) = c.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
    private fun dosya(c: Context) = File(c.filesDir, "guncelleme.apk")

    /** Adresi açar; 200 dışı bir yanıt hata sayılır. */
    private fun ac(u: URL) = (u.openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 30_000
        if (responseCode != 200) throw IOException("HTTP $responseCode $u")
    }

    /** Güncelleme JSON'u: sürüm kodu ve APK adresi. */
    private fun oku(): Pair<Long, URL> {
        val u = URL(BuildConfig.GUNCELLEME_URL)
        val j = ac(u).run { try { JSONObject(inputStream.bufferedReader().readText()) } finally { disconnect() } }
        return j.getLong("versionCode") to URL(u, j.getString("url"))
    }

    /** Sunucudaki son sürümü arka planda sorar; hata yalnız günlüğe yazılır. */
    fun denetle(ctx: Context) {
        val c = ctx.applicationContext
        thread {
            try {
                val kod = oku().first
                haber(c, kod)
                Gunluk.yaz("GÜNCELLEME denetlendi: sunucuda $kod, kurulu ${BuildConfig.VERSION_CODE}")
            } catch (e: Exception) {
                Gunluk.yaz("GÜNCELLEME denetlenemedi: ${e.javaClass.simpleName} ${e.message}")
            }
        }
    }

    /** Sayfanın ya da sunucunun bildirdiği sürüm; kuruludan yeni değilse yok sayılır. */
    fun haber(ctx: Context, kod: Long) {
        if (kod <= BuildConfig.VERSION_CODE) return
        val c = ctx.applicationContext
        ana.post { duyur(c, kod) }
    }

    /** Yeni sürümü saklar; her sürüm için bir kez bildirim, öndeyse pencere. */
    private fun duyur(c: Context, kod: Long) {
        val p = ayar(c)
        if (kod > p.getLong("guncelleme_kod", 0)) p.edit().putLong("guncelleme_kod", kod).apply()
        if (kod > p.getLong("guncelleme_bildirildi", 0)) {
            p.edit().putLong("guncelleme_bildirildi", kod).apply()
            Gunluk.yaz("GÜNCELLEME sürüm $kod var, bildirildi")
            val dokun = PendingIntent.getActivity(c, BILDIRIM,
                Intent(c, MainActivity::class.java).putExtra("guncelle", true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            c.getSystemService(NotificationManager::class.java)?.notify(BILDIRIM,
                Notification.Builder(c, Bildirim.KANAL_GUNCELLEME).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(L("Atlas güncellemesi var"))
                    .setContentText(L("Sürüm {kod} hazır. Kurmak için dokun.", "kod" to kod))
                    .setContentIntent(dokun).setAutoCancel(true).build())
        }
        etkin?.get()?.let { if (MainActivity.onde) ondeyken(it) }
    }

    /** Etkinlik öne geldi: bilinen ve henüz sorulmamış bir sürüm varsa kurmayı önerir. */
    fun ondeyken(a: Activity) {
        etkin = WeakReference(a)
        val p = ayar(a)
        val kod = p.getLong("guncelleme_kod", 0)
        if (kod <= BuildConfig.VERSION_CODE || kod <= p.getLong("guncelleme_soruldu", 0) || a.isFinishing) return
        p.edit().putLong("guncelleme_soruldu", kod).apply()
        AlertDialog.Builder(a)
            .setTitle(L("Atlas güncellemesi var"))
            .setMessage(L("Sürüm {kod} hazır. Şimdi kurulsun mu?", "kod" to kod))
            .setPositiveButton(L("Kur")) { _, _ -> kur(a) }
            .setNegativeButton(L("Sonra"), null).show()
    }

    /** APK'yı indirir ve sistem kurucusuna verir; onayı sistem sorar. */
    fun kur(a: Activity) {
        val c = a.applicationContext
        thread {
            try {
                val (kod, adres) = oku()
                val f = dosya(c)
                ac(adres).run { try { inputStream.use { g -> f.outputStream().use { g.copyTo(it) } } } finally { disconnect() } }
                Gunluk.yaz("GÜNCELLEME sürüm $kod indirildi (${f.length()} bayt), kurucuya veriliyor")
                val pi = c.packageManager.packageInstaller
                val id = pi.createSession(PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setSize(f.length()) })
                pi.openSession(id).use { s ->
                    f.inputStream().use { g -> s.openWrite("atlas.apk", 0, f.length()).use { o -> g.copyTo(o); s.fsync(o) } }
                    c.registerReceiver(alici(c), IntentFilter(SONUC), Context.RECEIVER_NOT_EXPORTED)
                    s.commit(PendingIntent.getBroadcast(c, BILDIRIM, Intent(SONUC).setPackage(c.packageName),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
                }
            } catch (e: Exception) {
                hata(c, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Oturumun sonucunu alır: kullanıcı onayı gerekiyorsa sistem ekranını açar. */
    private fun alici(c: Context) = object : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(x: Context, i: Intent) {
            val durum = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (durum == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                return
            }
            c.unregisterReceiver(this)
            if (durum == PackageInstaller.STATUS_SUCCESS) Gunluk.yaz("GÜNCELLEME kurucu bitirdi")
            else hata(c, i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "durum $durum")
        }
    }

    private fun hata(c: Context, neden: String) {
        Gunluk.yaz("GÜNCELLEME kurulamadı: $neden")
        ana.post { Toast.makeText(c, L("Güncelleme kurulamadı: {neden}", "neden" to neden), Toast.LENGTH_LONG).show() }
    }

    /** Paket değişti: indirilen dosyayı ve bildirimi kaldırır. */
    fun guncellendi(ctx: Context) {
        Gunluk.yaz("GÜNCELLEME kuruldu: sürüm ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        dosya(ctx).delete()
        ctx.getSystemService(NotificationManager::class.java)?.cancel(BILDIRIM)
    }
}
