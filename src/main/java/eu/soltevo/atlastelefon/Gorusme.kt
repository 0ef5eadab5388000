/*
 * Decides whether the phone's current call belongs to the user rather than to Atlas's own bridged
 * call, and hands the microphone over to match. baslat wires audio-mode, telephony-state, CallHub
 * and Kopru change signals into denetle. denetle recomputes kullaniciGorusmesi and either applies
 * the result at once through uygula or schedules it through the gecis runnable on the main-thread
 * handler. uygula flips mesgul and asks SesKipi to re-evaluate. While mesgul stays true, the
 * tekrar runnable repeats Kabuk.mikrofonuBirak every TEKRAR_MS. Until baslat has run, denetle does
 * nothing, because it returns early while kuruldu is false.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

/**
 * Kullanıcının telefondaki kendi görüşmesini Atlas'ın kendi aramasından ayırt eder ve
 * yalnızca kullanıcı görüşürken mikrofonu Atlas'tan bırakır.
 *
 * Bu sinyallerden biri varsa telefon meşgul sayılır:
 *   1. CallHub'da canlı (kapanmamış, kapanmakta olmayan) bir çağrı var
 *   2. TelephonyManager çağrı durumu boşta değil
 *   3. AudioManager ses kipi zil, görüşme, çağrı tarama veya çağrı yönlendirme
 */
object Gorusme {

    /**
     * Applied to every change toward not-busy: gecis rechecks when the delay expires, so a short
     * idle gap between calls does not hand the microphone back.
     */
    private const val DONUS_MS = 2000L        // görüşme BİTİNCE: mikrofonu geri almadan önce bekle
    private const val BIRAKMA_ATLAS_SONRASI_MS = 3000L   // Atlas oturumundan sonra bırakmadan önce bekle
    // Bırakıldıktan sonra görüşme sürdükçe mikrofonu tekrar tekrar BIRAK.
    private const val TEKRAR_MS = 2000L

    /**
     * Set only in baslat; the kuruldu guard in denetle keeps the other methods from reading it
     * before then.
     */
    private lateinit var uyg: Context
    private val ana = Handler(Looper.getMainLooper())

    /** Şu an kullanıcı görüşüyor — mikrofonu Atlas'tan ayırdık. */
    @Volatile var mesgul = false
        private set

    /**
     * Target value of the queued gecis, or null when nothing is pending; denetle uses it to avoid
     * re-posting, so repeated identical signals do not keep pushing the deadline back.
     */
    private var bekleyen: Boolean? = null
    private var bekleyenNeden = ""
    private var kuruldu = false
    /**
     * Set while the bridge runs and the phone is busy, and kept after the bridge stops until the
     * phone goes fully idle.
     */
    private var atlasOturumu = false   // şu anki arama Atlas'ın mı?

    fun baslat(c: Context) {
        // A second call registers no listeners again; it only re-runs the decision.
        if (kuruldu) { denetle("yeniden"); return }
        kuruldu = true
        uyg = c.applicationContext
        // addOnModeChangedListener exists only from API 31; older devices rely on the telephony,
        // CallHub and Kopru signals alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                uyg.getSystemService(AudioManager::class.java)
                    ?.addOnModeChangedListener(uyg.mainExecutor) { denetle("ses kipi") }
            } catch (e: Exception) {
                Gunluk.yaz("GÖRÜŞME ses kipi izlenemiyor: ${e.message}")
            }
        }
        telefonuDinle()
        // Çağrı değişimi.
        CallHub.dinle { denetle("çağrı") }
        // Atlas araması değişimi.
        Kopru.dinle { denetle("Atlas araması") }
        denetle("açılış")
    }

    // ───────── 1) Telefon çağrı durumu ─────────

    /** TelephonyManager'ın son bildirdiği çağrı durumu. */
    private var telDurum = TelephonyManager.CALL_STATE_IDLE
    private var telDinleniyor = false

    private fun telefonuDinle() {
        if (telDinleniyor) return
        val tm = uyg.getSystemService(TelephonyManager::class.java) ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without the permission this returns before telDinleniyor is set, so telDurum
                // stays idle and each later denetle call retries the registration.
                if (uyg.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return
                telDinleniyor = true
                tm.registerTelephonyCallback(uyg.mainExecutor,
                    object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                        override fun onCallStateChanged(state: Int) { telDurum = state; denetle("telefon durumu") }
                    })
            } else {
                @Suppress("DEPRECATION") run {
                    tm.listen(object : PhoneStateListener(uyg.mainExecutor) {
                        override fun onCallStateChanged(state: Int, no: String?) {
                            telDurum = state; denetle("telefon durumu")
                        }
                    }, PhoneStateListener.LISTEN_CALL_STATE)
                }
            }
            telDinleniyor = true
        } catch (e: Exception) {
            telDinleniyor = false
            Gunluk.yaz("GÖRÜŞME telefon durumu izlenemiyor: ${e.message}")
        }
    }

    // ───────── 2) Çağrı hâlâ canlı mı ─────────

    private fun canli(c: Call) =
        Numara.durum(c) !in setOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)

    // ───────── 3) Karar ─────────

    private fun telefonMesgul(): Boolean {
        // If the AudioManager is missing or throws, the mode counts as normal and only the other
        // two signals decide.
        val kip = try {
            uyg.getSystemService(AudioManager::class.java)?.mode ?: AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            AudioManager.MODE_NORMAL
        }
        val modMesgul = kip == AudioManager.MODE_RINGTONE || kip == AudioManager.MODE_IN_CALL ||
            kip == AudioManager.MODE_CALL_SCREENING || kip == AudioManager.MODE_CALL_REDIRECT
        val durumMesgul = telDurum != TelephonyManager.CALL_STATE_IDLE
        // Any one signal is enough: mode NORMAL with telephony IDLE still counts as busy when a
        // CallHub call is, for example, still dialing.
        return modMesgul || durumMesgul || CallHub.cagrilar.any { canli(it) }
    }

    /**
     * Kullanıcı görüşüyor mu (mikrofon bırakılmalı mı)?
     *   - Atlas'ın köprüsü çalışıyorsa → hayır; telefon meşgulse oturum Atlas'ın sayılır.
     *   - Telefon boşsa → hayır; Atlas oturumu biter.
     *   - Atlas oturumu sürerken → canlı bir çağrı varsa evet.
     *   - Aksi hâlde telefondaki görüşme kullanıcınındır → evet.
     */
    private fun kullaniciGorusmesi(): Boolean {
        val tel = telefonMesgul()
        val calisiyor = Kopru.calisiyor()
        // While the bridge runs the microphone is never released; marking the session here keeps
        // the same call from being taken as the user's once the bridge stops.
        if (calisiyor) {
            if (tel) atlasOturumu = true
            return false
        }
        if (!tel) { atlasOturumu = false; return false }    // boş telefon = Atlas
        // After an Atlas session only a live CallHub call counts; for example, a lingering IN_CALL
        // audio mode with every CallHub call disconnected gives false.
        if (atlasOturumu) {
            return CallHub.cagrilar.any { canli(it) }
        }
        // Telefonda çağrı var, Atlas oturumu yok → kullanıcının görüşmesi.
        return true
    }

    /** Kararı uygula. Geri dönüş ve Atlas oturumu sonrası bırakma gecikmeli yapılır. */
    fun denetle(neden: String) {
        if (!kuruldu) return
        if (!telDinleniyor) telefonuDinle()
        val ister = kullaniciGorusmesi()
        // A match also cancels any pending switch, so a state that flips back within the delay
        // never gets applied.
        if (ister == mesgul) { bekleyen = null; ana.removeCallbacks(gecis); return }
        // Worked cases: mesgul false and a user call with no Atlas session gives 0 ms and an
        // immediate release; with atlasOturumu true it waits 3000 ms; when the call ends it waits
        // 2000 ms before taking the microphone back.
        val gecikme = when {
            !ister -> DONUS_MS
            atlasOturumu -> BIRAKMA_ATLAS_SONRASI_MS
            else -> 0L
        }
        if (gecikme == 0L) {
            bekleyen = null; ana.removeCallbacks(gecis)
            uygula(ister, neden); return
        }
        // The same target is already queued, so the original deadline is kept.
        if (bekleyen == ister) return
        bekleyen = ister; bekleyenNeden = neden
        ana.removeCallbacks(gecis)
        ana.postDelayed(gecis, gecikme)
    }

    /**
     * Re-evaluates at expiry instead of trusting bekleyen, so the applied value reflects the state
     * at that moment; the logged reason is the one from the signal that scheduled it.
     */
    private val gecis = Runnable {
        bekleyen = null
        val ister = kullaniciGorusmesi()
        if (ister != mesgul) uygula(ister, bekleyenNeden)
    }

    private val tekrar = object : Runnable {
        override fun run() {
            // Stops itself once mesgul is false; uygula also removes any queued run on every
            // change.
            if (!mesgul) return
            Kabuk.mikrofonuBirak()
            ana.postDelayed(this, TEKRAR_MS)
        }
    }

    private fun uygula(birak: Boolean, neden: String) {
        mesgul = birak
        // Ses kipi durumunu yeniden hesaplat.
        SesKipi.denetle("görüşme")
        // Clearing first means at most one repeat loop is ever queued.
        ana.removeCallbacks(tekrar)
        if (birak) {
            Gunluk.yaz("MİKROFON bırakıldı: telefonda görüşme var ($neden); Atlas bu telefonda dinlemiyor")
            Kabuk.mikrofonuBirak()
            // Görüşme sürdükçe mikrofonu düzenli olarak yeniden bırak.
            ana.postDelayed(tekrar, TEKRAR_MS)
        } else {
            Gunluk.yaz("MİKROFON geri alınıyor: görüşme bitti; Atlas yeniden dinliyor")
            Kabuk.mikrofonuGeriAl()
        }
    }
}
