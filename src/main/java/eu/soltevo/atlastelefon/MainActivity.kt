/*
 * Runs the whole app from one activity. It shows either the QR pairing screen or the web shell in
 * a single root layout, chosen by whether a pairing is stored or an incoming link starts one. Once
 * the web shell is attached, a step-numbered permission chain asks for one group at a time. The
 * chain resumes from onRequestPermissionsResult, from onActivityResult, or from onStart after a
 * settings screen, and it starts the background service when it ends. A second chain for call
 * permissions runs only after the first has finished, and code outside the activity can trigger it
 * through the companion. The activity also handles debug intent extras, notification taps, web
 * microphone and file requests, the back button and the volume keys.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import kotlin.concurrent.thread
import java.lang.ref.WeakReference

/**
 * Ana kabuk. Akış:
 *   1. Eşleşme yoksa eşleşme ekranı (QR tara).
 *   2. Eşleşme varsa web sayfasını tak, sonra izin zinciri (mikrofon,
 *      arama/kişi, bildirim, pil, otomatik başlatma) + arka plan hizmeti.
 *
 * İzinler sırayla istenir: bir pencere kapanınca bir sonraki açılır.
 */
class MainActivity : Activity() {

    /**
     * Request codes route each result back to the right branch of onRequestPermissionsResult or
     * onActivityResult, so every value must differ from the others, including KasaAyar.KOD_DOSYA,
     * which onActivityResult also handles.
     */
    companion object {
        private const val REQ_KAMERA = 20
        private const val REQ_WEB_MIC = 21
        private const val REQ_MIK = 22
        private const val REQ_TEL = 23
        private const val REQ_BIL = 24
        private const val REQ_PIL = 26
        private const val REQ_ARAMA = 27
        private const val REQ_ESLIKCI = 28
        private const val REQ_BT = 29
        private const val REQ_DOSYA = 30

        // etkinlik ön plandayken true
        @Volatile
        var onde = false
            private set

        /**
         * Holds the most recently started activity weakly, so a destroyed activity can still be
         * collected.
         */
        private var etkin: WeakReference<MainActivity>? = null

        /**
         * Returns false and does nothing unless a live activity is in the foreground and its main
         * chain has finished, so the caller knows whether a permission dialog can appear now.
         */
        fun aramaIzniIste(): Boolean {
            val a = etkin?.get()
            return if (a != null && onde && !a.isFinishing && a.zincirBitti) {
                a.aramaIzinZinciri()
                true
            } else false
        }
    }

    /**
     * The single root view; the scanner and the web shell are swapped in and out of it.
     */
    private lateinit var kok: FrameLayout
    private lateinit var ayar: Ayarlar
    /**
     * Non-null only while the pairing screen is shown; webGoster closes it and sets it back to
     * null.
     */
    private var tarayici: QrTarayici? = null

    // eşlikçi adımı başarısız olduysa nedeni
    private var eslikciNeden: String? = null

    // eşlikçi penceresi için seçilen aday
    private var eslikciAday: Eslikci.Aday? = null

    /**
     * Worker-thread results and delayed chain steps are posted here, so that they run on the main
     * thread.
     */
    private val ana = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Gunluk.baslat(this)
        Bildirim.baslat(this)
        Kabuk.hazirla(this)
        Kasa.hazirla(this)
        Arama.hazirla(this)
        ayar = Ayarlar(this)
        Gunluk.yaz("UYGULAMA açıldı sürüm=${surum()} eşleşmiş=${ayar.eslesmis}")
        Guncelleme.denetle(this)

        kok = FrameLayout(this)
        kenarlar()
        setContentView(kok)

        // A pairing link has already put up its own screen, so the usual choice between the web
        // shell and the pairing screen is skipped.
        if (niyetiIsle(intent)) return
        if (ayar.eslesmis) webGoster() else eslesmeGoster(null)
    }

    // yeni niyet: bildirim, deneme ayarları ve atlastelefon:// bağlantısı
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later getIntent calls see the newest intent.
        setIntent(intent)
        niyetiIsle(intent)
    }

    /** Niyet ekstralarını ve atlastelefon:// bağlantısını işler; eşleşme başladıysa true. */
    private fun niyetiIsle(i: Intent?): Boolean {
        // Deneme ayarları yalnız hata ayıklanabilir sürümde işlenir; boş değer sıfırlar.
        val deneme = i?.getStringExtra("deneme_adres")
        // These extras take effect only in debuggable builds; an empty string is stored as is and
        // logged as removed.
        if (deneme != null && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // The extra is removed so that handling the same intent again does not reapply it.
            i.removeExtra("deneme_adres")
            Gunluk.yaz("DENEME adresi: ${deneme.ifEmpty { "(kaldırıldı)" }}")
            Kabuk.denemeAdresi = deneme
            // Reconnects only when a web view already exists.
            if (Kabuk.web != null) Kabuk.baglanVeYukle()
        }
        val dugum = i?.getStringExtra("deneme_dugum")
        if (dugum != null && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            i.removeExtra("deneme_dugum")
            Gunluk.yaz("DENEME düğümü: ${dugum.ifEmpty { "(kaldırıldı)" }}")
            Kabuk.denemeDugum = dugum
            if (Kabuk.web != null) Kabuk.baglanVeYukle()
        }
        val uretici = i?.getStringExtra("deneme_uretici")
        if (uretici != null && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            i.removeExtra("deneme_uretici")
            // An empty value becomes null here, unlike the two settings above, which keep the
            // empty string.
            ArkaPlanIzni.denemeUretici = uretici.ifEmpty { null }
            Gunluk.yaz("DENEME üretici: ${uretici.ifEmpty { "(gerçek)" }}")
        }
        if (i?.getBooleanExtra("ses", false) == true) {
            i.removeExtra("ses")
            Gunluk.yaz("SES ${SesYolu.ozet(this)}")
        }
        if (i?.getBooleanExtra("olc", false) == true) {
            i.removeExtra("olc")
            // The measurement runs on a worker thread, and its results only go to the log.
            thread {
                Gunluk.yaz("ÖLÇÜM ${AgIstemci.agTuru()}: ${AgIstemci.olc()}")
                AgIstemci.cekirdekGunlugunuYaz("ölçüm", 60)
            }
        }
        i?.getStringExtra("bildirim")?.let {
            i.removeExtra("bildirim")
            // When the app is not paired, the tap is dropped, but the extra is still removed.
            if (ayar.eslesmis) Kabuk.bildirimeDokunuldu(it)
        }
        if (i?.getBooleanExtra("arama_izni", false) == true) {
            i.removeExtra("arama_izni")
            // Posted with a 300 ms delay rather than called directly.
            if (ayar.eslesmis) ana.postDelayed({ aramaIzinZinciri() }, 300)
        }
        // Uygulama içi güncellemeyi kur.
        if (i?.getBooleanExtra("guncelle", false) == true) {
            i.removeExtra("guncelle")
            ana.postDelayed({ Guncelleme.kur(this) }, 300)
        }
        // Only an atlastelefon: URI that Eslesme.coz accepts starts pairing. Returning true tells
        // onCreate to skip its screen choice; onNewIntent ignores the result.
        val veri = i?.data ?: return false
        if (veri.scheme != "atlastelefon") return false
        val davet = Eslesme.coz(veri.toString()) ?: return false
        // kamera = false, because a link needs no camera permission.
        eslesmeGoster(L("Atlas'a bağlanıyor…"), kamera = false)
        eslestir(davet)
        return true
    }

    // --- Eşleşme ekranı ---
    fun eslesmeGoster(mesaj: String?, kamera: Boolean = true) {
        // Any web view is dropped before the scanner takes over the root.
        Kabuk.yokEt() // aktif WebView varsa at
        // The existing scanner is reused; only a new one clears the root and is added to it.
        val t = tarayici ?: QrTarayici(this) { qrOkundu(it) }.also {
            tarayici = it
            kok.removeAllViews()
            kok.addView(it)
        }
        if (mesaj != null) t.yaz(mesaj)
        // The camera permission is asked for whenever it is missing; the REQ_KAMERA result
        // reattaches the scanner.
        if (kamera && checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Gunluk.yaz("İZİN isteniyor: kamera (eşleşme kodu için)")
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_KAMERA)
        }
    }

    /**
     * Returns false for text that Eslesme.coz rejects, and true once pairing has started.
     */
    private fun qrOkundu(metin: String): Boolean {
        val davet = Eslesme.coz(metin) ?: run {
            tarayici?.yaz(L("Bu bir Atlas kodu değil. Bilgisayarındaki Atlas sayfasında “Telefonu bağla”ya dokun."))
            return false
        }
        tarayici?.yaz(L("Atlas'a bağlanıyor…"))
        eslestir(davet)
        return true
    }

    /**
     * Pairing runs on a worker thread; a null error means success, and the outcome is applied on
     * the main thread through ana.
     */
    private fun eslestir(davet: Eslesme.Davet) {
        thread {
            val hata = Eslesme.eslestir(this, davet)
            ana.post {
                if (hata == null) {
                    tarayici?.kapat()
                    tarayici = null
                    webGoster()
                } else {
                    // The scanner is recreated if it was dropped, so the error message and the
                    // retry have somewhere to go.
                    if (tarayici == null) eslesmeGoster(null)
                    tarayici?.yaz("$hata " + L("Kodu yeniden göster."))
                    tarayici?.yeniden()
                }
            }
        }
    }

    // --- Sohbet kabuğu ---
    fun webGoster() {
        // The scanner is closed first. The shell is attached before the browser panel, so the
        // panel is added after it in the root.
        tarayici?.kapat()
        tarayici = null
        Kabuk.tak(this, kok)
        TarayiciPanel.tak(kok) // tarayıcı panelini tak
        // The chain starts 400 ms after the shell is attached, at most once per activity instance.
        // After that, only the service is started.
        if (!zincirBitti) ana.postDelayed({ izinZinciri() }, 400) else hizmetiBaslat()
    }

    // --- İzin zinciri ---
    private var zincirAdimi = 0
    /**
     * Set when the chain reaches its end; only a new activity instance starts false again. A
     * recreated activity then passes through steps already granted without dialogs, because iste
     * returns false for them.
     */
    private var zincirBitti = false
    /**
     * The web page's microphone request, kept until the system dialog answers.
     */
    private var bekleyenIzin: PermissionRequest? = null
    private var ayardan = false // ayar ekranından dönünce onStart zinciri sürdürür

    /**
     * An older pending request is denied, so every request gets exactly one answer.
     */
    fun mikrofonIste(r: PermissionRequest) {
        bekleyenIzin?.deny()
        bekleyenIzin = r
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_WEB_MIC)
    }

    private fun hizmetiBaslat() {
        // Nothing starts while the activity is stopped, unpaired, or has no web view.
        if (!ayar.eslesmis || Kabuk.web == null || durdu) return
        ayar.kapatildi = false
        AtlasHizmeti.baslat(this)
    }

    /**
     * Each step advances zincirAdimi before it asks, so re-entry after a result goes on to the
     * next step instead of repeating. A step that asks nothing loops straight on. Example: the
     * microphone is already granted and the phone permissions are missing. Step 0 sets 1 and iste
     * returns false. Step 1 sets 2, asks with REQ_TEL and returns. The result calls izinZinciri,
     * which resumes at step 2.
     */
    private fun izinZinciri() {
        if (isFinishing || Kabuk.web == null) return
        while (true) when (zincirAdimi) {
            0 -> {
                zincirAdimi = 1; if (iste(REQ_MIK, Manifest.permission.RECORD_AUDIO)) return
            }

            1 -> {
                zincirAdimi = 2
                if (iste(
                        REQ_TEL,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CONTACTS
                    )
                ) return
            }

            2 -> {
                zincirAdimi = 3
            }

            3 -> {
                // The notification permission is asked for only on API 33 and later.
                zincirAdimi = 4; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && iste(
                        REQ_BIL,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) return
            }

            4 -> {
                // pilIste returns true when it opened a screen; the chain then resumes from
                // onActivityResult or from onStart.
                zincirAdimi = 5; if (pilIste()) return
            }

            5 -> {
                zincirAdimi = 6
                // The auto-start settings return no result, so ayardan makes onStart continue the
                // chain.
                if (ArkaPlanIzni.otoGerekli(this) && ArkaPlanIzni.otoIste(this)) {
                    ayardan = true // ayar dönüşünde zinciri otomatik sürer
                    return
                }
            }

            else -> {
                // The guard makes these closing actions run once per activity.
                if (!zincirBitti) {
                    zincirBitti = true
                    Kabuk.izinlerTamam = true
                    Gunluk.yaz("İZİNLER: ${Kabuk.izinOzeti()} ${ArkaPlanIzni.ozet(this)}")
                    arkaPlanUyarisi()
                    hizmetiBaslat()
                    Kabuk.baslatmayiDene()
                    // A call-permission request that arrived during the main chain is served right
                    // after it.
                    if (Arama.izinBekliyor()) aramaIzinZinciri()
                }
                return
            }
        }
    }

    // arama izinleri için sistem penceresi açık
    private var aramaSistemde = false

    /**
     * Step of the call-permission chain; -1 also lets onStart see that no run is in progress.
     */
    private var aramaAdimi = -1 // -1: arama izin zinciri çalışmıyor

    /**
     * Asks for the call runtime permissions, then for the Eslikci permission through an
     * explanation dialog, and finally reports eslikciNeden to Arama.izinSonucu. While
     * aramaSistemde is set, repeated calls return without acting. When Arama no longer waits, the
     * step resets to -1.
     */
    fun aramaIzinZinciri() {
        if (isFinishing || !Arama.izinBekliyor()) {
            aramaAdimi = -1; return
        }
        // Waits for the main chain to finish or for the open window to close; those paths call
        // back in.
        if (!zincirBitti || aramaSistemde) return // ana zincir bitmeden ya da sistem penceresi açıkken bekle
        if (aramaAdimi < 0) {
            // A fresh run clears the reason left by an earlier run.
            aramaAdimi = 0; eslikciNeden = null
        }
        while (true) when (aramaAdimi) {
            0 -> {
                aramaAdimi = 1
                if (iste(
                        REQ_ARAMA, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE
                    )
                ) {
                    // Cleared in the REQ_ARAMA branch of onRequestPermissionsResult, which also
                    // re-enters the chain.
                    aramaSistemde = true; return
                }
            }
            // Eşlikçi izni: yoksa önce açıklama penceresi gösterilir.
            1 -> {
                aramaAdimi = 2
                // Skips to the final step when the permission is already held.
                if (Eslikci.izinli(this)) continue // izin zaten var
                if (!Eslikci.destekli()) {
                    // An unsupported device still reaches the final report, carrying this reason.
                    eslikciNeden = "desteklenmiyor"; continue
                }
                // Stays set through the dialog and the Eslikci steps until eslikciBitti clears it.
                aramaSistemde = true
                eslikciAciklama()
                return
            }
            else -> {
                aramaAdimi = -1
                // A null reason means the Eslikci permission is held or no step failed.
                Arama.izinSonucu(eslikciNeden); return
            }
        }
    }

    // --- Eşlikçi ---
    /** Eşlikçi adımının tüm sonları buraya gelir; arama izin zinciri buradan sürer. */
    private fun eslikciBitti(neden: String?) {
        // Every path out of the Eslikci step ends here, including cancel, failure and approval.
        if (neden != null) Gunluk.yaz("EŞLİKÇİ olmadı: $neden")
        // izin verildiyse neden temizlenir
        eslikciNeden = if (Eslikci.izinli(this)) null else (neden ?: "bilinmiyor")
        eslikciAday = null
        // Eslikci.btGeriAl is called on every exit, whatever the outcome.
        Eslikci.btGeriAl(this)
        aramaSistemde = false
        // aramaAdimi is already 2 here, so the chain goes straight to its final report.
        aramaIzinZinciri() // sonraki adıma geç
    }

    private fun eslikciAciklama() {
        // Devam either opens the system window directly, asks for the missing Bluetooth
        // permissions (resumed under REQ_BT), or searches for a candidate. Both Vazgeç and
        // cancelling end the step with "vazgecildi".
        AlertDialog.Builder(this)
            .setTitle(L("Atlas'ın araması için bir kez onay"))
            .setMessage(
                L(
                    "Atlas'ın senin istediğin aramayı yönetebilmesi için Android bir kez " +
                        "onay istiyor. Sonraki pencerelerde izin ver.\n\n" +
                        "Telefon uygulaman değişmez. Pencere \"saat\" diyebilir; saat gerekmez."
                )
            )
            .setPositiveButton(L("Devam")) { _, _ ->
                // bağlantı gerekmiyorsa doğrudan sistem penceresi açılır
                if (!Eslikci.baglantiGerekli()) {
                    eslikciPencere(null)
                    return@setPositiveButton
                }
                val eksik = Eslikci.btEksik(this)
                if (eksik.isNotEmpty()) {
                    Gunluk.yaz("İZİN isteniyor: yakındaki cihazlar (Android 12 eşlikçi onayı için)")
                    requestPermissions(eksik, REQ_BT)
                } else Eslikci.adayBul(this) { aday, neden -> adayGeldi(aday, neden) }
            }
            .setNegativeButton(L("Vazgeç")) { _, _ -> eslikciBitti("vazgecildi") }
            .setOnCancelListener { eslikciBitti("vazgecildi") }
            .show()
    }

    private fun adayGeldi(aday: Eslikci.Aday?, neden: String?) {
        // Late callbacks are ignored once the activity is finishing.
        if (isFinishing) return
        // aday yoksa nedenle bitir, varsa pencereyi aç
        if (aday == null) eslikciBitti(neden ?: "cihaz_yok") else eslikciPencere(aday)
    }

    private fun eslikciPencere(aday: Eslikci.Aday?) {
        // Remembered for the REQ_ESLIKCI branch of onActivityResult.
        eslikciAday = aday
        // A false return ends the step at once; the callback covers failures reported later.
        if (!Eslikci.iste(this, REQ_ESLIKCI, aday,
                { neden -> eslikciBitti(neden ?: "acilamadi") })
        ) eslikciBitti("acilamadi")
    }

    /** Eksik izinleri ister; bir şey istendiyse true. */
    private fun iste(kod: Int, vararg izinler: String): Boolean {
        // Only missing permissions are requested; if all are granted, it returns false and no
        // dialog opens.
        val eksik = izinler.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (eksik.isEmpty()) return false
        // Logs the short names, for example CALL_PHONE for android.permission.CALL_PHONE.
        Gunluk.yaz("İZİN isteniyor: ${eksik.joinToString { it.substringAfterLast('.') }}")
        requestPermissions(eksik.toTypedArray(), kod)
        return true
    }

    private fun pilIste(): Boolean {
        // Returns false when the battery settings are already fine, so the chain moves on.
        if (ArkaPlanIzni.pilTamam(this)) return false
        // Already exempt: the manufacturer battery screen opens only when needed, and onStart
        // resumes the chain through ayardan.
        if (Kabuk.pilMuaf()) {
            // Zaten muaf; gerekirse üreticinin pil ayar ekranı açılır.
            return if (ArkaPlanIzni.pilEkraniGerekli(this) &&
                ArkaPlanIzni.pilEkraniniAc(this)
            ) {
                ayardan = true
                true
            } else false
        }
        // pilSoruldu is recorded before the system dialog opens.
        ayar.pilSoruldu = true
        Gunluk.yaz("İZİN isteniyor: pil iyileştirmesinden muafiyet")
        return try {
            // The result arrives as REQ_PIL in onActivityResult; if the dialog cannot open, it
            // returns false and the chain continues.
            startActivityForResult(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                ), REQ_PIL
            ); true
        } catch (e: Exception) {
            Gunluk.yaz("İZİN pil penceresi açılamadı: ${e.message}"); false
        }
    }

    /** Arka plan izinleri eksikse bir kez uyarır. */
    private fun arkaPlanUyarisi() {
        // Counts as missing when the battery check fails or otoDurum returns false; a null from
        // otoDurum counts as fine.
        val eksik = !(ArkaPlanIzni.pilTamam(this) && ArkaPlanIzni.otoDurum(this) != false)
        if (!eksik) {
            // Resetting the flag lets a later loss of these permissions warn again.
            ArkaPlanIzni.uyariVerildi(this, false); return
        } // izinler tamam: uyarı işaretini sıfırla
        if (ArkaPlanIzni.uyariVerildi(this)) return // zaten söylendi
        // The flag is set before the dialog is shown, so the warning appears once.
        ArkaPlanIzni.uyariVerildi(this, true)
        Gunluk.yaz("İZİN uyarısı: arka plan izinleri eksik, bir kez söylendi")
        AlertDialog.Builder(this)
            .setMessage(L("Arka plan izinleri verilmedi: uygulama kapalıyken Atlas seni duymayabilir."))
            .setPositiveButton(L("Tamam"), null).show()
    }

    override fun onRequestPermissionsResult(
        kod: Int, izinler: Array<String>, sonuc: IntArray
    ) {
        super.onRequestPermissionsResult(kod, izinler, sonuc)
        // A missing result entry counts as denied. Empty arrays, as from a cancelled request, give
        // an empty summary that is not logged.
        val ozet = izinler.indices.joinToString {
            "${izinler[it].substringAfterLast('.')}=" +
                if ((sonuc.getOrNull(it)
                        ?: PackageManager.PERMISSION_DENIED) == PackageManager.PERMISSION_GRANTED
                ) "verildi" else "reddedildi"
        }
        if (ozet.isNotEmpty()) Gunluk.yaz("İZİN sonucu: $ozet")
        when (kod) {
            // kamera verildiyse tarayıcı yeniden takılır
            REQ_KAMERA -> if ((sonuc.firstOrNull() ?: -1) != PackageManager.PERMISSION_GRANTED)
                // Denied: the scanner shows the camera permission message.
                tarayici?.yaz(QrTarayici.KAMERA_IZNI)
            else tarayici?.let {
                // Granted: the scanner is removed and added again now that the camera is allowed.
                kok.removeView(it)
                kok.addView(it)
            }

            REQ_WEB_MIC -> {
                // The pending request is taken and cleared before it is answered.
                val r = bekleyenIzin
                bekleyenIzin = null
                if ((sonuc.firstOrNull() ?: -1) == PackageManager.PERMISSION_GRANTED)
                    r?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else r?.deny()
            }
            // The chain resumes whether the permission was granted or denied.
            REQ_MIK, REQ_TEL, REQ_BIL -> izinZinciri()
            REQ_ARAMA -> {
                aramaSistemde = false
                aramaIzinZinciri()
            }
            // If Bluetooth permissions are still missing, the step ends with "bt_izin"; otherwise
            // the candidate search starts.
            REQ_BT -> if (Eslikci.btEksik(this).isNotEmpty()) eslikciBitti("bt_izin")
            else Eslikci.adayBul(this) { aday, neden -> adayGeldi(aday, neden) }
        }
    }

    @Deprecated("Activity API")
    @Suppress("DEPRECATION")
    override fun onActivityResult(kod: Int, sonuc: Int, veri: Intent?) {
        super.onActivityResult(kod, sonuc, veri)
        when (kod) {
            // The result code is ignored; the exemption is read again from Kabuk.pilMuaf.
            REQ_PIL -> {
                Gunluk.yaz(
                    "İZİN sonucu: pil muafiyeti=${if (Kabuk.pilMuaf()) "verildi" else "reddedildi"} (${ArkaPlanIzni.ozet(this)})"
                )
                // Even after the exemption, a manufacturer battery screen may still be needed, and
                // onStart then resumes the chain.
                if (Kabuk.pilMuaf() && ArkaPlanIzni.pilEkraniGerekli(this) &&
                    ArkaPlanIzni.pilEkraniniAc(this)
                ) {
                    ayardan = true; return
                }
                izinZinciri()
            }
            REQ_ESLIKCI -> {
                val aday = eslikciAday
                Gunluk.yaz(
                    "EŞLİKÇİ penceresi kapandı (${if (sonuc == RESULT_OK) "onaylandı" else "vazgeçildi"})"
                )
                // Cancelled ends the step. If the user approved but no permission is held yet, and
                // the chosen candidate is not connected while a connection is needed, the app
                // connects first, then waits 4000 for the permission. Otherwise it waits with the
                // default time.
                if (sonuc != RESULT_OK) eslikciBitti("vazgecildi")
                // onaylandı ama izin yoksa önce adaya bağlanılıp izin beklenir
                else if (!Eslikci.izinli(this) && aday != null && !aday.bagli &&
                    Eslikci.baglantiGerekli()
                ) Eslikci.dokun(this, aday.adres) { _ ->
                    Eslikci.izniBekle(this, 4000) { ok ->
                        eslikciBitti(if (ok) null else "baglanamadi")
                    }
                }
                else Eslikci.izniBekle(this) { ok ->
                    eslikciBitti(if (ok) null else "bilinmiyor")
                }
            }
            // dosya seçici
            REQ_DOSYA -> {
                // The callback is cleared before it is called, so it gets exactly one answer.
                val cb = dosyaCb
                dosyaCb = null
                // When parseResult returns null, the URIs of the clip data are used; if both are
                // absent, null is passed.
                cb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(sonuc, veri)
                    ?: veri?.clipData?.let { cd ->
                        Array(cd.itemCount) { cd.getItemAt(it).uri }
                    })
            }
            // kasa için seçilen dosya
            KasaAyar.KOD_DOSYA -> KasaAyar.dosyaGeldi(if (sonuc == RESULT_OK) veri?.data else null)
        }
    }

    // dosya seçiciyi aç
    private var dosyaCb: ValueCallback<Array<Uri>>? = null
    /**
     * An earlier unanswered callback gets null first, so the web view is not left waiting.
     * MODE_OPEN_MULTIPLE allows selecting several files.
     */
    fun dosyaSec(cb: ValueCallback<Array<Uri>>, p: WebChromeClient.FileChooserParams) {
        dosyaCb?.onReceiveValue(null); dosyaCb = cb
        val i = p.createIntent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        try {
            startActivityForResult(i, REQ_DOSYA)
        } catch (_: Exception) {
            // If no activity can handle the intent, the callback gets null at once.
            dosyaCb = null; cb.onReceiveValue(null)
        }
    }

    // --- yaşam döngüsü ---
    private var durdu = false
    override fun onStart() {
        // Marks the activity as being in the foreground and registers it for aramaIzniIste.
        super.onStart(); durdu = false; onde = true; etkin = WeakReference(this)
        // ayar ekranından dönüldüyse izin zinciri sürer
        if (ayardan) {
            // Cleared first, so the return from settings resumes the chain only once.
            ayardan = false
            Gunluk.yaz("İZİN ayardan dönüldü: ${ArkaPlanIzni.ozet(this)}")
            // Resumes the chain 300 ms after returning from the settings screen.
            ana.postDelayed({ izinZinciri() }, 300)
        }
        // bekleyen arama izni varsa arama izin zinciri başlar
        if (zincirBitti && aramaAdimi < 0 && Arama.izinBekliyor()) ana.postDelayed(
            { aramaIzinZinciri() },
            300
        )
        Guncelleme.ondeyken(this)
        // Everything below needs an attached web view.
        if (Kabuk.web == null) return
        if (ayar.eslesmis) {
            // Network details are logged only when gomuluAg is set; an empty path is logged as
            // "bilinmiyor".
            val agBilgi = if (ayar.gomuluAg) {
                val tur = AgIstemci.agTuru()
                val yol = AgIstemci.yol().ifEmpty { "bilinmiyor" }
                " (ağ: $tur, yol: $yol)"
            } else ""
            Gunluk.yaz("UYGULAMA öne geldi$agBilgi")
            // Reloads only when the shell reports being offline.
            if (Kabuk.cevrimdisi) Kabuk.baglanVeYukle()
            // The service is started again on each return to the foreground, once the chain has
            // finished.
            if (zincirBitti) hizmetiBaslat()
        }
    }

    override fun onPause() {
        // Vault and browser suggestions are closed before the activity pauses.
        KasaAyar.uygulamaPasif(); TarayiciKasa.oneriKapat(); super.onPause()
    }

    override fun onStop() {
        durdu = true; onde = false
        // Configuration changes are not logged as going to the background.
        if (!isChangingConfigurations) Gunluk.yaz(
            "UYGULAMA arka planda" + if (AtlasHizmeti.calisiyor) " (Atlas açık kalıyor)" else ""
        )
        super.onStop()
    }

    override fun onDestroy() {
        tarayici?.kapat(); TarayiciPanel.cikar(); Kabuk.cikar(this)
        // The web view is kept while the service runs; otherwise it is destroyed with the
        // activity.
        if (!AtlasHizmeti.calisiyor) Kabuk.yokEt()
        super.onDestroy()
    }

    @Deprecated("Activity API")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The browser panel gets the back key first.
        if (TarayiciPanel.geriTusu()) return
        val w = Kabuk.web
        if (w != null && w.canGoBack()) {
            val l = w.copyBackForwardList()
            // Goes back only when the previous history entry starts with Kabuk.adres; an empty
            // Kabuk.adres never goes back. In every other case the task moves to the background
            // instead of finishing.
            val onceki = l.getItemAtIndex(l.currentIndex - 1)?.url ?: ""
            if (Kabuk.adres.isNotEmpty() && onceki.startsWith(Kabuk.adres)) {
                w.goBack()
                return
            }
        }
        moveTaskToBack(true)
    }

    // --- ses tuşları ---
    private var yutulanTus = 0
    /**
     * When SesKipi consumes a volume-key press, the key code is remembered so that its matching
     * release is consumed too. repeatCount == 0 marks the first press. A press SesKipi does not
     * take clears the memory and is handled normally.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        when (e.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> if (e.action == KeyEvent.ACTION_DOWN) {
                if (SesKipi.sesTusu(
                        e.keyCode == KeyEvent.KEYCODE_VOLUME_UP, e.repeatCount == 0
                    )
                ) {
                    yutulanTus = e.keyCode
                    return true
                }
                yutulanTus = 0
            } else if (e.action == KeyEvent.ACTION_UP && yutulanTus == e.keyCode) {
                yutulanTus = 0; return true
            } // yutulan basışın bırakılması da yutulur
        }
        return super.dispatchKeyEvent(e)
    }

    // --- yardımcı ---
    fun koyu(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

    /**
     * Black in night mode, white otherwise; used for the root, the window and both system bars.
     */
    private fun arkaPlan() = if (koyu()) Color.BLACK else Color.WHITE

    /**
     * Sets colours and bar icons once at creation, then pads the root view by the system insets.
     */
    private fun kenarlar() {
        kok.setBackgroundColor(arkaPlan())
        window.decorView.setBackgroundColor(arkaPlan())
        window.statusBarColor = arkaPlan()
        window.navigationBarColor = arkaPlan()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val ac = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            // Passing ac as the mask with 0 in dark mode clears both light-bar flags; in light
            // mode it sets them.
            window.insetsController?.setSystemBarsAppearance(if (koyu()) 0 else ac, ac)
        } else if (!koyu()) {
            // Before API 30, only the light status bar flag is set, and only in light mode.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // The IME and display cutout are included in the padding, so content stays above the
        // keyboard. The insets are returned unchanged.
        kok.setOnApplyWindowInsetsListener { v, i ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val b = i.getInsets(
                    WindowInsets.Type.systemBars() or
                            WindowInsets.Type.ime() or
                            WindowInsets.Type.displayCutout()
                )
                v.setPadding(b.left, b.top, b.right, b.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    i.systemWindowInsetLeft,
                    i.systemWindowInsetTop,
                    i.systemWindowInsetRight,
                    i.systemWindowInsetBottom
                )
            }
            i
        }
    }

    private fun surum(): String = Kabuk.surum()
}
