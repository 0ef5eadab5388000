/*
 * Switches the audio mode between MODE_IN_COMMUNICATION while speech is signalled and MODE_NORMAL
 * while silent, so volume keys reach the right stream, and moves the communication route to the
 * built-in speaker. Speech signals enter through atlasSesi. Mode, communication-device, recording
 * and Kopru changes are all posted to the main looper and end up in denetle. denetle first expires
 * stale speech state, may start an output refresh through cikisiDenetle, then lets kipiAyarla set
 * the mode, and finally takes or releases the speaker route. baslat must run first, and every
 * entry point returns early until kuruldu is set.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Atlas konuşurken ve susarken ses tuşlarının doğru sesi ayarlamasını sağlar.
 *
 *   Atlas konuşurken → kip iletişime alınır (tuşlar Atlas'ın sesini ayarlar)
 *   Atlas susunca    → kip NORMAL'e indirilir (tuşlar medya sesine döner)
 *
 * Sayfa mikrofonu görüşme kaynağıyla dinlemiyorsa ya da görüşme kulaklığı
 * bağlıysa kipe dokunulmaz. İletişim kipinde ses yolu hoparlöre alınır;
 * harici çıkış bağlıysa ya da görüşme/köprü sürüyorsa bırakılır.
 */
object SesKipi {
    /**
     * Set once in baslat; the other methods check kuruldu before reading it, because an unset
     * lateinit throws.
     */
    private lateinit var uyg: Context
    /**
     * Listener callbacks, signals and timers are all posted here, so the state fields change in a
     * single ordered queue.
     */
    private val ana = Handler(Looper.getMainLooper())
    private var kuruldu = false
    // Kipi NORMAL'e biz indirdik mi (Atlas konuşunca geri almak için iz).
    private var indirdik = false
    // Son hangi sesi gösterdik — aynı şeyi tekrar tekrar günlüğe yazmamak için.
    private var sonKipYazisi = ""
    private var tuttuk = false          // hoparlör yolunu biz aldık mı
    /**
     * Time the speaker route was last taken; if the route has moved off the earpiece check within
     * 3000 ms of this, denetle backs off for 60000 ms.
     */
    private var sonAlma = 0L
    private var geriCekilT = 0L         // başkası yolu yönetiyorsa durulma arası

    /**
     * Volatile so that reads outside the posted tasks, as in sesTusu, see the latest value.
     */
    @Volatile
    var konusuyor = false       // Atlas konuşuyor mu?
        private set
    /**
     * Counts "basladi" signals since the last reset, but only zero versus positive matters: a
     * positive count blocks output refreshes and stops "hazir" from arming its 15 s timeout.
     */
    private var calanSayisi = 0
    /**
     * Time of the last signal; denetle treats speech as over once 600000 ms pass without one.
     */
    private var sonIsaretT = 0L

    /**
     * True from Kabuk.cikisiYenile until the timeout or cikisiBirak gives the output back; while
     * true, no new refresh starts.
     */
    private var cikisTutuluyor = false
    private var cikisT = 0L            // son denemenin zamanı
    private var cikisKesildi = false   // bu denemede Atlas konuştu
    private var cikisGeriCekilT = 0L   // uzun süre başarısızsa dinlenme zamanı
    /**
     * Posted 6500 ms after a refresh starts and never cancelled, so the 1500 ms evaluation runs
     * even when cikisiBirak already released the output.
     */
    private val cikisSureDoldu = Runnable {
        if (cikisTutuluyor) {
            cikisTutuluyor = false
            Kabuk.cikisiGeriVer("süre doldu (uygulama)")
        }
        // Ses yolu açılıp kapanıyor; kısa süre bekle, sonucu değerlendir.
        ana.postDelayed(cikisSonucu, 1500)
    }

    /**
     * A playing voice-communication stream, or an unreadable list, counts as success and leaves
     * the timers unchanged.
     */
    private val cikisSonucu = Runnable {
        val am = uyg.getSystemService(AudioManager::class.java) ?: return@Runnable
        if (gorusmeAkisiVar(am)) {
            Gunluk.yaz("SES ÇIKIŞI görüşme türünde yeniden açıldı; kip geçişi cevabın başını susturmaz")
            return@Runnable
        }
        when {
            // Backdating by 15000 ms against the 20000 ms spacing allows a retry about 5 s later.
            // For example, evaluation at t=50000 sets cikisT=35000, so the next try is possible
            // from t=55000.
            cikisKesildi -> { cikisT = SystemClock.elapsedRealtime() - 15000; Gunluk.yaz("SES ÇIKIŞI Atlas konuştu, akış değişmedi; yeniden denenecek") }
            // Idle with still no voice stream counts as failure, so tries are blocked for 600000
            // ms. If speech is still on but this attempt was not interrupted, only the normal 20 s
            // spacing applies.
            !konusuyor && calanSayisi <= 0 -> {
                cikisGeriCekilT = SystemClock.elapsedRealtime() + 600000
                Gunluk.yaz("SES ÇIKIŞI görüşme türüne geçmedi; 10 dakika denenmiyor")
            }
        }
    }

    /**
     * Posted 1500 ms after "bitti" or 15000 ms after "hazir"; a later "basladi" or "sifir" removes
     * it.
     */
    private val sustu = Runnable {
        calanSayisi = 0
        if (konusuyor) { konusuyor = false; denetle("Atlas sustu") }
    }

    fun baslat(c: Context) {
        // A repeat call only re-checks, so the listeners are registered once.
        if (kuruldu) { denetle("yeniden"); return }
        kuruldu = true
        uyg = c.applicationContext
        val am = uyg.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
            try {
                // Each change triggers a check 300 ms later rather than at once. A failed
                // registration is swallowed and only means fewer re-checks.
                am.addOnModeChangedListener(uyg.mainExecutor) { ana.postDelayed({ denetle("ses kipi") }, 300) }
                am.addOnCommunicationDeviceChangedListener(uyg.mainExecutor) { ana.postDelayed({ denetle("iletişim aygıtı") }, 300) }
            } catch (_: Exception) {}
        }
        // Mikrofon kullanımı değişince kip ve ses yolu yeniden denetlenir.
        if (am != null) {
            try {
                am.registerAudioRecordingCallback(
                    object : AudioManager.AudioRecordingCallback() {
                        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                            ana.postDelayed({ denetle("mikrofon") }, 300)
                        }
                    }, ana
                )
            } catch (_: Exception) {}
        }
        // Kopru.calisiyor gates both mode and route, so a bridge change re-runs the check on the
        // main looper.
        Kopru.dinle { ana.post { denetle("köprü") } }
        denetle("başlangıç")
    }

    /** Atlas'ın ses işaretleri: "basladi" konuşmayı açar, "bitti" 1,5 sn sonra
     *  kapatır, "hazir" konuşmayı önceden açar, "sifir" durumu sıfırlar. */
    fun atlasSesi(isaret: String) {
        ana.post {
            if (!kuruldu) return@post
            // Any signal refreshes the 10-minute watchdog in denetle.
            sonIsaretT = SystemClock.elapsedRealtime()
            when (isaret) {
                "basladi" -> {
                    // Releasing here marks a running refresh as interrupted, so cikisSonucu
                    // schedules a quick retry instead of the 10-minute block.
                    cikisiBirak("ses çalmaya başladı")
                    calanSayisi++
                    ana.removeCallbacks(sustu)
                    if (!konusuyor) { konusuyor = true; denetle("Atlas konuşuyor") }
                }
                "bitti" -> {
                    calanSayisi = 0
                    ana.removeCallbacks(sustu)
                    // Restarting the timer means a "basladi" within 1500 ms cancels it, so short
                    // gaps between clips keep the speaking state.
                    ana.postDelayed(sustu, 1500)
                }
                "hazir" -> {
                    // Ses hiç başlamazsa konuşma durumu bir süre sonra kapanır.
                    if (calanSayisi == 0) {
                        ana.removeCallbacks(sustu)
                        // Armed only when no clip is counted, so a "hazir" during playback does
                        // not end speech 15 s later.
                        ana.postDelayed(sustu, 15000)
                    }
                    cikisiBirak("Atlas konuşacak")
                    if (!konusuyor) { konusuyor = true; denetle("Atlas konuşacak") }
                }
                "sifir" -> {
                    calanSayisi = 0
                    ana.removeCallbacks(sustu)
                    if (konusuyor) { konusuyor = false; denetle("sayfa yeniden kuruldu") }
                }
            }
        }
    }

    /**
     * Atlas konuşurken iletişim kipinde ses tuşunu medya sesine uygular.
     * Tuş işlendiyse true döner.
     */
    fun sesTusu(artir: Boolean, ilkBasis: Boolean): Boolean {
        // Returns false, leaving the key to the system, unless speech is on, there is no call or
        // bridge, the mode is communication, no call headset is in use and no voice-communication
        // stream plays.
        if (!kuruldu || !konusuyor) return false
        if (Gorusme.mesgul || Kopru.calisiyor()) return false
        val am = uyg.getSystemService(AudioManager::class.java) ?: return false
        return try {
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION || gorusmeKulakligi(am)) return false
            val gorusmeAkisi = am.activePlaybackConfigurations.any { it.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION }
            if (gorusmeAkisi) {
                // ilkBasis limits logging to the first press; kipYaz also drops a repeat of the
                // same text.
                if (ilkBasis) kipYaz("tuş: görüşme türünde akış çalıyor, tuş Android'de (görüşme sesi)")
                return false
            }
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                if (artir) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            if (ilkBasis) kipYaz("tuş: Atlas'ın sesi medya akışında, tuş medya sesini ayarlıyor")
            true
        } catch (_: Exception) { false }
    }

    // Görüşme türünde çalan bir akış var mı; okunamazsa var sayılır.
    private fun gorusmeAkisiVar(am: AudioManager): Boolean = try {
        // An exception yields true, so callers treat an unreadable state as a voice stream being
        // present and skip their work.
        am.activePlaybackConfigurations.any { it.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION }
    } catch (_: Exception) { true }

    private fun cikisiDenetle(neden: String) {
        // Cheap state checks run first, then the time gates, and only then the AudioManager
        // queries.
        if (!kuruldu || konusuyor || calanSayisi > 0 || cikisTutuluyor) return
        if (Gorusme.mesgul || Kopru.calisiyor()) return
        val simdi = SystemClock.elapsedRealtime()
        // Uzun süre başarısız olduysa daha sık kalkışmayalım.
        if (simdi < cikisGeriCekilT) return
        // Bir denemeden 20 sn geçmedikçe tekrar deneme yapma.
        if (simdi - cikisT < 20000) return
        val am = uyg.getSystemService(AudioManager::class.java) ?: return
        try {
            val kip = am.mode
            // Other modes, such as a call or ringtone, are never touched.
            if (kip != AudioManager.MODE_NORMAL && kip != AudioManager.MODE_IN_COMMUNICATION) return
            if (!sayfaDinliyor(am) || gorusmeKulakligi(am)) return
            if (gorusmeAkisiVar(am)) return
        } catch (_: Exception) { return }
        // The spacing counts from the start of an attempt: a try at t=100000 blocks the next until
        // t=120000.
        cikisT = simdi; cikisTutuluyor = true
        cikisKesildi = false
        Gunluk.yaz("SES ÇIKIŞI Atlas'ın akışı görüşme türünde değil (medya: kip geçişinde cevabın başı susar); yeniden açılıyor ($neden)")
        Kabuk.cikisiYenile()
        ana.postDelayed(cikisSureDoldu, 6500)
    }

    /** Süren çıkış yenilemesini Atlas konuşmaya başlayınca geri verir. */
    private fun cikisiBirak(neden: String) {
        // A no-op when nothing is held, so repeated signals do not give the output back twice.
        if (!cikisTutuluyor) return
        cikisTutuluyor = false
        cikisKesildi = true
        Kabuk.cikisiGeriVer(neden)
    }

    // Sayfa mikrofonu görüşme kaynağıyla (VOICE_COMMUNICATION) dinliyor mu.
    private fun sayfaDinliyor(am: AudioManager): Boolean = try {
        am.activeRecordingConfigurations.any { it.clientAudioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION }
    } catch (_: Exception) { false }

    // İletişim aygıtı Bluetooth SCO, BLE kulaklık ya da işitme cihazı mı.
    private fun gorusmeKulakligi(am: AudioManager): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.communicationDevice?.type in setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_HEARING_AID)
        } else {
            am.isBluetoothScoOn
        }
    } catch (_: Exception) { false }

    private fun kipYaz(m: String) {
        // Only consecutive duplicates are dropped; alternating messages are each logged.
        if (m == sonKipYazisi) return
        sonKipYazisi = m
        Gunluk.yaz("SES TUŞLARI $m")
    }

    // Atlas susarken iletişim kipini NORMAL'e indirir, konuşunca geri alır.
    private fun kipiAyarla(am: AudioManager, neden: String): Kip {
        // During a call or bridge, indirdik is cleared, so a later NORMAL mode is not raised back
        // to communication.
        if (Gorusme.mesgul || Kopru.calisiyor()) {
            indirdik = false
            return Kip.DOKUNULMADI
        }
        val kip = am.mode
        if (kip != AudioManager.MODE_NORMAL && kip != AudioManager.MODE_IN_COMMUNICATION) return Kip.DOKUNULMADI
        if (!sayfaDinliyor(am) || gorusmeKulakligi(am)) return Kip.DOKUNULMADI
        if (konusuyor) {
            // NORMAL is raised only if this code lowered it; a NORMAL set elsewhere is left as it
            // is.
            if (kip == AudioManager.MODE_NORMAL && indirdik) {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                // The lowering is undone, so a NORMAL set elsewhere during speech stays.
                indirdik = false
                kipYaz("Atlas konuşuyor: iletişim kipi, tuşlar Atlas'ın sesinde ($neden)")
                return Kip.ILETISIME_ALINDI
            }
            return Kip.DOKUNULMADI
        }
        // Silence lowers communication to NORMAL and records that fact in indirdik for the later
        // raise.
        if (kip == AudioManager.MODE_IN_COMMUNICATION) {
            am.mode = AudioManager.MODE_NORMAL
            indirdik = true
            kipYaz("Atlas susuyor: kip NORMAL, tuşlar medya sesinde ($neden)")
            return Kip.BIZIM_NORMAL
        }
        // Already NORMAL: this is reported as ours only when the earlier lowering was ours.
        return if (indirdik) Kip.BIZIM_NORMAL else Kip.DOKUNULMADI
    }

    fun denetle(neden: String) {
        if (!kuruldu) return
        val am = uyg.getSystemService(AudioManager::class.java) ?: return
        try {
            // Speech with no signal for 600000 ms is forced off, cancelling sustu, before anything
            // else is decided.
            if (konusuyor && SystemClock.elapsedRealtime() - sonIsaretT > 600000) {
                ana.removeCallbacks(sustu)
                calanSayisi = 0
                konusuyor = false
                kipYaz("konuşma işareti 10 dakikadır gelmedi; Atlas susmuş sayıldı")
            }
            // Output refresh is attempted only while silent.
            if (!konusuyor) cikisiDenetle(neden)
            val k = kipiAyarla(am, neden)
            // kipiAyarla has already run, so the mode is adjusted even when the speaker route is
            // released here.
            if (Gorusme.mesgul || Kopru.calisiyor() || harici(am)) {
                birak(am, neden)
                return
            }
            // When the mode was just raised, or lowered by us and no call or ringtone mode
            // followed, the route is left untouched.
            if (k == Kip.ILETISIME_ALINDI ||
                (k == Kip.BIZIM_NORMAL && am.mode != AudioManager.MODE_IN_CALL && am.mode != AudioManager.MODE_RINGTONE)) return
            // Any other mode that is not communication releases a route we hold.
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                birak(am, neden)
                return
            }
            val simdi = SystemClock.elapsedRealtime()
            // Back-off window set when another app seemed to steer the route.
            if (simdi < geriCekilT) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val d = am.communicationDevice
                // Yalnız kulaklık hoparlöründeyken hoparlöre alınır.
                if (d != null && d.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return
                // Aldığımız yol hemen geri değiştiyse başka bir uygulama yönetiyordur.
                if (tuttuk && simdi - sonAlma < 3000) {
                    geriCekilT = simdi + 60000
                    Gunluk.yaz("SES YOLU başka bir uygulama iletişim yolunu yönetiyor; bir dakika dokunulmuyor")
                    return
                }
                // Without a built-in speaker among the available devices, nothing is changed.
                val hop = am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } ?: return
                // tuttuk is set only when the switch succeeded, so birak later releases only
                // routes actually taken.
                if (am.setCommunicationDevice(hop)) {
                    tuttuk = true
                    sonAlma = simdi
                    val s = d?.let { SesYolu.tur(it.type) } ?: "yok"
                    Gunluk.yaz("SES YOLU hoparlöre alındı (iletişim aygıtı $s; $neden)")
                }
                return
            }
            // Before API 31, speakerphone is switched on only if it is off, and only that change
            // is logged.
            if (!am.isSpeakerphoneOn) {
                am.isSpeakerphoneOn = true
                tuttuk = true
                sonAlma = simdi
                Gunluk.yaz("SES YOLU hoparlöre alındı ($neden)")
            }
        } catch (e: Exception) {
            Gunluk.yaz("UYARI ses yolu: ${e.javaClass.simpleName}")
        }
    }

    // Kablolu, USB ya da Bluetooth bir çıkış aygıtı bağlı mı.
    private fun harici(am: AudioManager): Boolean =
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            // Any output whose type is in this set counts as external and makes denetle release the
            // route.
            it.type in setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER)
        }

    /**
     * Acts only on a route this code took. On API 31+ it clears the device only if the speaker is
     * still selected, so a device chosen elsewhere stays; below API 31 it turns the speakerphone
     * off.
     */
    private fun birak(am: AudioManager, neden: String) {
        if (!tuttuk) return
        tuttuk = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (am.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    am.clearCommunicationDevice()
                }
            } catch (_: Exception) {}
        } else am.isSpeakerphoneOn = false
        Gunluk.yaz("SES YOLU bırakıldı ($neden)")
    }

    /**
     * Result of kipiAyarla: mode untouched, NORMAL because of our lowering, or raised to
     * communication by this call.
     */
    private enum class Kip {
        DOKUNULMADI,
        BIZIM_NORMAL,
        ILETISIME_ALINDI
    }
}
