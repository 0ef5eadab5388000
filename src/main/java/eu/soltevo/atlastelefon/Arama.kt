/*
 * The page's call tasks. The page hands a task {"id", "numara"} to AtlasTelefon.arama (Kabuk.KopruJS),
 * which calls gorev on a WebView thread; the work is posted to the main thread. A task without a
 * usable number, or one that arrives while a bridge runs or another task waits, is refused. A task
 * that lacks CALL_PHONE, READ_PHONE_STATE or the call companion permission (Eslikci.izinli) waits
 * in bekleyen: MainActivity.aramaIzniIste runs the call-permission chain at once when the activity
 * is in front, else a notification (id 2, Bildirim.KANAL_ARAMA) opens MainActivity with the extra
 * "arama_izni"; the chain ends in izinSonucu, which starts the task or refuses it. A started task
 * runs Kopru; a Kopru listener reports its end. bitir ends a task from the page. Every outcome
 * (waiting, started, ended, refused, with its reason) reaches the page through
 * Kabuk.sayfayaCagir("atlasAramaSonuc", {id, durum, mesaj}).
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** Sayfanın arama görevleri. */
object Arama {
    private const val BILDIRIM_NO = 2

    private class Gorev(val id: String, val numara: String)

    private lateinit var uyg: Context
    private val ana = Handler(Looper.getMainLooper())
    private var bekleyen: Gorev? = null   // izin bekleyen görev
    private var etkin: String? = null     // köprüsü süren görevin kimliği
    private var dinleniyor = false

    fun hazirla(c: Context) { uyg = c.applicationContext }

    fun gorev(ctx: Context, json: String) { hazirla(ctx); ana.post { al(json) } }

    /** Sayfa görevi bitirir: köprüsü biter, izin bekliyorsa bırakılır. */
    fun bitir(id: String) { ana.post {
        if (bekleyen?.id == id) {
            bekleyen = null; bildirimKaldir(); sonuc(id, "bitti", L("Arama bitirildi."))
        } else if (etkin == id) Kopru.bitir(L("Arama bitirildi."))
    } }

    fun izinBekliyor() = bekleyen != null

    /** MainActivity'nin arama izin zinciri bitti; neden eşlikçi izni yoksa nedenidir. */
    fun izinSonucu(neden: String?) {
        val g = bekleyen ?: return
        bekleyen = null; bildirimKaldir()
        val e = eksik()
        if (e.isEmpty()) baslat(g)
        else sonuc(g.id, "reddedildi", L("Arama izni verilmedi ({neden}).", "neden" to (neden ?: e.joinToString())))
    }

    private fun eksik() = listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        .filter { uyg.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        .map { it.substringAfterLast('.') } + (if (Eslikci.izinli(uyg)) emptyList() else listOf("eşlikçi"))

    private fun al(json: String) {
        val j = runCatching { JSONObject(json) }.getOrNull()
        val g = Gorev(j?.optString("id").orEmpty(), j?.optString("numara").orEmpty().trim())
        Gunluk.yaz("ARAMA görevi ${g.id}: ${Numara.maske(g.numara)}")
        val e = eksik()
        when {
            Numara.rakamlar(g.numara).length < 3 -> sonuc(g.id, "reddedildi", L("Aranacak numara geçersiz."))
            Kopru.calisiyor() || bekleyen != null -> sonuc(g.id, "reddedildi", L("Atlas şu an başka bir aramada."))
            e.isNotEmpty() -> {
                bekleyen = g
                sonuc(g.id, "bekliyor", L("Arama için izin gerekiyor."))
                Gunluk.yaz("İZİN arama için eksik: ${e.joinToString()}")
                if (!MainActivity.aramaIzniIste()) bildir()
            }
            else -> baslat(g)
        }
    }

    private fun baslat(g: Gorev) {
        if (!dinleniyor) {
            dinleniyor = true
            Kopru.dinle {
                if (Kopru.asama == Kopru.Asama.BITTI) etkin?.let { etkin = null; sonuc(it, "bitti", Kopru.sonMesaj) }
            }
        }
        etkin = g.id
        sonuc(g.id, "basladi", L("Atlas arıyor."))
        Kopru.baslat(uyg, g.numara)
    }

    private fun sonuc(id: String, durum: String, mesaj: String) {
        Gunluk.yaz("ARAMA $id $durum: $mesaj")
        Kabuk.sayfayaCagir("atlasAramaSonuc",
            JSONObject().put("id", id).put("durum", durum).put("mesaj", mesaj).toString())
    }

    // Etkinlik önde değil: izni bir bildirim ister; dokununca MainActivity arama izin zincirini açar.
    private fun bildir() {
        Bildirim.baslat(uyg)
        val ac = PendingIntent.getActivity(uyg, BILDIRIM_NO,
            Intent(uyg, MainActivity::class.java).putExtra("arama_izni", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        uyg.getSystemService(NotificationManager::class.java)?.notify(BILDIRIM_NO,
            Notification.Builder(uyg, Bildirim.KANAL_ARAMA).setSmallIcon(R.mipmap.ic_launcher_monochrome)
                .setContentTitle(L("Atlas bir arama yapmak istiyor"))
                .setContentText(L("İzin vermek için dokun.")).setContentIntent(ac).setAutoCancel(true).build())
        Gunluk.yaz("İZİN arama izni bildirimle isteniyor")
    }

    private fun bildirimKaldir() = uyg.getSystemService(NotificationManager::class.java)?.cancel(BILDIRIM_NO)
}
