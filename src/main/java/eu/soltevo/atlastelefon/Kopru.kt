/*
 * Atlas's own call, the bridge: Atlas talks on a phone call through its own phone line. baslat
 * (from Arama) marks a bridging in Gunluk, asks Eslesme.kopruNumarasi on a worker thread for the
 * number of Atlas's line at Kabuk.adres, and places a call to it with TelecomManager.placeCall;
 * once that call is active it places the call to the target, and once that one is active too it
 * merges the two into a conference, so the person called hears Atlas from the user's own number.
 * It finds its calls among CallHub.cagrilar by number (Numara.ayni) and moves on in ilerle, which
 * runs on every CallHub change. Each stage (asama) has a time limit; an error, a call of its own
 * that ends, or a stage that waits too long ends the bridge through bitir, which hangs up its live
 * calls and sends the bridging's log lines to the server (Kabuk.sunucuyaYaz). Listeners given to
 * dinle (Gorusme, SesKipi, Arama) run on every stage change. Everything runs on the main thread.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.TelecomManager
import kotlin.concurrent.thread

/** Atlas'ın araması: Atlas hattı ile aranan kişiyi tek görüşmede birleştirir. */
object Kopru {

    /** Köprünün aşamaları; sure, aşamanın en çok bekleyebileceği ms (0: sınırsız). Adı sayfaya gider. */
    enum class Asama(val sure: Long) {
        BOS(0), NUMARA(20_000), ATLAS_ARANIYOR(45_000), HEDEF_ARANIYOR(60_000),
        BIRLESTIRILIYOR(15_000), BAGLANDI(0), BITTI(0)
    }

    private lateinit var uyg: Context
    private val ana = Handler(Looper.getMainLooper())
    private val dinleyiciler = ArrayList<() -> Unit>()

    @Volatile var asama = Asama.BOS; private set
    /** Sayfa için son adımın ya da hatanın kısa metni. */
    @Volatile var sonMesaj = ""; private set

    private var atlasNo = ""
    private var hedefNo = ""
    private var atlas: Call? = null
    private var hedef: Call? = null
    // Every start moves this on, so the number lookup of an older bridging is dropped.
    private var kusak = 0
    private var hubDinleniyor = false

    private val zamanAsimi = Runnable { bitir(L("Zaman aşımı ({asama}).", "asama" to asama.name)) }

    fun calisiyor() = asama != Asama.BOS && asama != Asama.BITTI

    fun dinle(f: () -> Unit) { dinleyiciler += f }

    /** Köprüyü hedef numaraya kurmaya başlar (ana iş parçacığında). */
    fun baslat(ctx: Context, numara: String) {
        if (calisiyor()) return
        uyg = ctx.applicationContext
        if (!hubDinleniyor) { hubDinleniyor = true; CallHub.dinle { ilerle() } }
        Gunluk.kopruBasla()
        hedefNo = numara; atlasNo = ""; atlas = null; hedef = null
        val k = ++kusak
        val adres = Kabuk.adres
        gec(Asama.NUMARA, L("Atlas hattının numarası alınıyor."))
        thread {
            val (no, hata) = Eslesme.kopruNumarasi(uyg, adres)
            ana.post {
                if (k != kusak || asama != Asama.NUMARA) return@post
                if (no == null) bitir(hata ?: L("Atlas'a ulaşılamadı."))
                else { atlasNo = no; ara(no, Asama.ATLAS_ARANIYOR, L("Atlas hattı aranıyor.")) }
            }
        }
    }

    /** Köprüyü bitirir: açık kalan kendi çağrılarını kapatır; bitmiş köprüde bir şey yapmaz. */
    fun bitir(neden: String) {
        if (!calisiyor()) return
        kendi().filter { Numara.durum(it) !in setOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }
            .forEach { Gunluk.yaz("KÖPRÜ kapatılıyor: ${Numara.maske(Numara.cagriNumarasi(it))}"); it.disconnect() }
        gec(Asama.BITTI, neden)
        Kabuk.sunucuyaYaz("KÖPRÜ\n" + Gunluk.kopruMetni().joinToString("\n"))
    }

    private fun gec(a: Asama, mesaj: String) {
        asama = a; sonMesaj = mesaj
        Gunluk.yaz("KÖPRÜ ${a.name}: $mesaj")
        ana.removeCallbacks(zamanAsimi)
        if (a.sure > 0) ana.postDelayed(zamanAsimi, a.sure)
        dinleyiciler.toList().forEach { it() }
    }

    private fun ara(no: String, a: Asama, mesaj: String) {
        gec(a, mesaj)
        Gunluk.yaz("KÖPRÜ aranıyor: ${Numara.maske(no)}")
        try {
            uyg.getSystemService(TelecomManager::class.java)!!
                .placeCall(Uri.fromParts("tel", no, null), Bundle())
        } catch (e: Exception) {
            bitir(L("Arama yapılamadı ({hata}).", "hata" to e.javaClass.simpleName))
        }
    }

    // The live call to that number that CallHub knows; null while it has not appeared.
    private fun bul(no: String) = CallHub.cagrilar.lastOrNull {
        Numara.ayni(Numara.cagriNumarasi(it), no) && Numara.durum(it) != Call.STATE_DISCONNECTED
    }

    // The calls this bridging placed, also those not taken up by ilerle yet.
    private fun kendi() = listOfNotNull(
        if (asama >= Asama.ATLAS_ARANIYOR) atlas ?: bul(atlasNo) else null,
        if (asama >= Asama.HEDEF_ARANIYOR) hedef ?: bul(hedefNo) else null)

    private fun bitti(c: Call?) =
        c != null && (Numara.durum(c) == Call.STATE_DISCONNECTED || c !in CallHub.cagrilar)

    private fun acik(c: Call?) = c != null && Numara.durum(c) == Call.STATE_ACTIVE

    /** CallHub'daki her değişiklikte köprüyü bir adım ilerletir. */
    private fun ilerle() {
        if (!calisiyor()) return
        if (atlas == null && asama >= Asama.ATLAS_ARANIYOR) atlas = bul(atlasNo)
        if (hedef == null && asama >= Asama.HEDEF_ARANIYOR) hedef = bul(hedefNo)
        if (bitti(atlas)) return bitir(L("Atlas hattı kapandı."))
        if (bitti(hedef)) return bitir(L("Aranan kişi kapattı."))
        val a = atlas; val h = hedef
        when (asama) {
            Asama.ATLAS_ARANIYOR -> if (acik(a)) ara(hedefNo, Asama.HEDEF_ARANIYOR, L("Aranan kişi aranıyor."))
            // Placing the target's call puts Atlas's on hold, so that one may be held here.
            Asama.HEDEF_ARANIYOR -> if (a != null && h != null && acik(h) &&
                Numara.durum(a) in setOf(Call.STATE_ACTIVE, Call.STATE_HOLDING)) {
                gec(Asama.BIRLESTIRILIYOR, L("Görüşmeler birleştiriliyor."))
                // As the system dialer merges: a conferenceable call first, else the merge capability.
                if (a !in h.conferenceableCalls && h.details?.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) == true)
                    h.mergeConference() else h.conference(a)
            }
            Asama.BIRLESTIRILIYOR -> if (CallHub.cagrilar.any {
                    it.details?.hasProperty(Call.Details.PROPERTY_CONFERENCE) == true && Numara.durum(it) == Call.STATE_ACTIVE })
                gec(Asama.BAGLANDI, L("Atlas görüşmede."))
            else -> {}
        }
    }
}
