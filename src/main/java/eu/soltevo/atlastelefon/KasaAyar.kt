/*
 * Handles vault requests from the page, each a JSON object parsed, moved to the main thread and
 * answered through gonder under its own "no". Apart from "ac" and "kilitle", a request must carry
 * the current session token. An accepted operation opens one secured dialog at a time, tracked in
 * pencere, runs storage work on a background thread through arkada, and replies with the refreshed
 * list or an error code. The flags dogruluyor and dosyaSeciliyor stop uygulamaPasif from locking
 * while an authentication prompt or the file picker has taken the foreground. Import launches the
 * picker with KOD_DOSYA, and its result must be handed to dosyaGeldi.
 */
package eu.soltevo.atlastelefon

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.text.InputType
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ayarlar sayfasındaki kasa işlemleri: kayıtlı parolaları ve kartları listeler,
 * düzeltir, siler ve parolaları dosyadan içe aktarır. Parola ve kart numarası
 * sayfaya gitmez; yalnızca cihazdaki pencerelerde gösterilir.
 */
object KasaAyar {

    /**
     * Request code given to startActivityForResult in iceAktar; the activity result with this code
     * is what dosyaGeldi expects to receive.
     */
    const val KOD_DOSYA = 31

    /** Şu an açık olan pencere; aynı anda yalnızca bir tane. */
    private var pencere: AlertDialog? = null

    /** Kimlik doğrulama sürüyor. */
    private var dogruluyor = false

    /** Dosya seçici açık. */
    private var dosyaSeciliyor = false

    /**
     * Açık kasa oturumunun jetonu. [isle] her işlemde gelen jetonu bununla
     * karşılaştırır; "kilitle" ve [uygulamaPasif] bunu siler ve kasa kapanır.
     */
    private var jeton: String? = null

    /**
     * Continuation for a pending file pick, set by iceAktar and consumed once by dosyaGeldi, which
     * clears it before invoking so a repeated result does nothing.
     */
    private var dosyaCevap: ((Uri?) -> Unit)? = null

    /**
     * Main-looper handler; isle and arkada post here so dialogs and the fields above are touched
     * on the UI thread.
     */
    private val ana = Handler(Looper.getMainLooper())

    /**
     * Sayfadan gelen isteği ana iş parçacığında işler; bozuk JSON yok sayılır.
     * Sonuç "atlasKasaSonuc" ile isteğin numarasıyla birlikte döner.
     */
    fun isle(json: String) {
        // Parsing happens before posting, so malformed input is dropped without touching any state
        // or sending any reply.
        val d = try { JSONObject(json) } catch (_: Exception) { return }
        // Posting lets isle be called from any thread while the request itself is handled on the
        // main looper.
        ana.post { isleAna(d) }
    }

    /**
     * The caller's object is modified in place to carry the request number, so the page can match
     * the reply to its call.
     */
    private fun gonder(no: String, r: JSONObject) {
        r.put("no", no)
        Kabuk.sayfayaCagir("atlasKasaSonuc", r.toString())
    }

    /**
     * Uygulama ön plandan çıktı: açık pencere kapanır ve kasa kilitlenir.
     * Doğrulama ya da dosya seçimi sürerken hiçbir şeye dokunulmaz.
     */
    fun uygulamaPasif() {
        // An authentication prompt or document picker takes the app out of the foreground on its
        // own, so reacting then would cancel the very dialog or lock that is in progress.
        if (dogruluyor || dosyaSeciliyor) return
        pencere?.let {
            pencere = null
            // Cancelling also fires the dialog's cancel listener, so the request that opened it
            // still gets its answer; pencere is cleared first so the dismiss listener in guvenli
            // finds nothing to clear.
            try { it.cancel() } catch (_: Exception) {}
        }
        // Only a vault that was open produces the "atlasKasaKilitlendi" notice; calls after it is
        // already locked stay silent.
        if (jeton == null) return
        jeton = null
        Kabuk.sayfayaCagir("atlasKasaKilitlendi", "")
    }

    /** Sayfaya giden liste: site, hesap, kart adı ve son kullanma tarihi. */
    private fun liste(): JSONObject {
        val parolalar = JSONArray()
        for (p in Kasa.parolaKayitlari())
            parolalar.put(JSONObject().put("site", p.site).put("hesap", p.hesap))
        val kartlar = JSONArray()
        for (k in Kasa.kartlar())
            // kimlik is what "kart-sil" and "kart-duzelt" send back to find the card; the expiry
            // goes out as text built by KasaMantik.sktYazi from month and year.
            kartlar.put(JSONObject().put("kimlik", k.kimlik).put("ad", k.ad)
                .put("skt", KasaMantik.sktYazi(k.ay, k.yil)).put("gecmis", k.gecmis))
        return JSONObject().put("parolalar", parolalar).put("kartlar", kartlar).put("not",
            L("Kayıtlar yalnızca bu telefonda, şifreli durur; değerleri Atlas görmez. " +
                "Ekran kilidini kaldırırsan okunamaz olur."))
    }

    /**
     * Check order: "ac" and "kilitle" need no token; anything else gets "kilitli" unless "jeton"
     * equals the current token, then "islem" when there is no activity and "mesgul" when a dialog
     * is already showing.
     */
    private fun isleAna(d: JSONObject) {
        val no = d.optString("no")
        // cevap and hata close over the request number, so every path below answers exactly this
        // request.
        val cevap: (JSONObject) -> Unit = { gonder(no, it) }
        val hata: (String) -> Unit = { cevap(JSONObject().put("hata", it)) }
        val islem = d.optString("islem")
        if (islem == "ac") { dogrula(cevap); return }
        // "kilitle" succeeds even when already locked; it only clears the token and leaves any
        // open dialog in place.
        if (islem == "kilitle") { jeton = null; cevap(JSONObject().put("tamam", true)); return }
        // The token is captured so tamam can tell whether the vault was locked or reopened with a
        // new token while a dialog or background job was pending.
        val j = jeton
        if (j == null || d.optString("jeton") != j) { hata("kilitli"); return }
        // İş bitince kasa hâlâ aynı jetonla açıksa güncel liste döner; arada kilitlendiyse "kilitli".
        val tamam: () -> Unit = {
            if (jeton != j) hata("kilitli") else cevap(liste().put("tamam", true))
        }
        val iptal: () -> Unit = { cevap(JSONObject().put("iptal", true)) }
        val a = Kabuk.ekran(); if (a == null) { hata("islem"); return }
        // A second operation while a dialog is showing is refused with "mesgul", not queued.
        if (pencere != null) { hata("mesgul"); return }
        // optString turns a missing field into an empty string, so an absent account only matches
        // a record whose account is empty.
        val site = d.optString("site"); val hesap = d.optString("hesap"); val kimlik = d.optString("kimlik")
        when (islem) {
            "liste" -> tamam()
            "parola-sil" -> {
                // Records are matched on the site and account pair, first match winning; returning
                // hata ends isleAna after answering.
                val p = Kasa.parolaKayitlari().find { it.site == site && it.hesap == hesap }
                    ?: return hata("okunamadi")
                // With site "x" and account "y" the question names "x (y)"; with an empty account
                // it names just "x".
                val ad = p.site + if (p.hesap.isEmpty()) "" else " (${p.hesap})"
                silOnayi(a, L("{ad} için kayıtlı parola silinsin mi?", "ad" to ad)) { evet ->
                    if (!evet) iptal() else arkada({ Kasa.parolaSil(p) }) { tamam() }
                }
            }
            // Parola gösterilmeden önce gerekirse kimlik yeniden doğrulanır.
            "parola-duzelt" -> {
                val p = Kasa.parolaKayitlari().find { it.site == site && it.hesap == hesap }
                    ?: return hata("okunamadi")
                // Set before the prompt so uygulamaPasif leaves the vault alone while
                // authentication UI is in front; the callback clears it on every outcome.
                dogruluyor = true
                val neden = L("{site} için kayıtlı parolanı görmek", "site" to site)
                Kasa.acGerekirseDogrula(a, neden, p.gizli) { parola, acmaHatasi ->
                    dogruluyor = false
                    if (parola == null) {
                        // A null password with acmaHatasi "red" is answered as a user cancel; any other
                        // null outcome becomes "okunamadi".
                        if (acmaHatasi == "red") iptal() else hata("okunamadi")
                    } else {
                        // An empty new password is refused with "bos" before any write;
                        // parolaDuzelt's non-null result is sent back as the error code unchanged.
                        parolaPenceresi(a, p, parola) { sonuc ->
                            if (sonuc == null) iptal()
                            else if (sonuc.second.isEmpty()) hata("bos")
                            else arkada({ Kasa.parolaDuzelt(p, sonuc.first, sonuc.second) }) { eski ->
                                if (eski == null) tamam() else hata(eski)
                            }
                        }
                    }
                }
            }
            "kart-sil" -> {
                val k = Kasa.kartlar().find { it.kimlik == kimlik } ?: return hata("okunamadi")
                silOnayi(a, L("{ad} silinsin mi?", "ad" to k.ad)) { evet ->
                    if (!evet) iptal() else arkada({ Kasa.kartSil(k.kimlik) }) { tamam() }
                }
            }
            "kart-ekle" -> kartEkle(a, "", tamam)
            "kart-duzelt" -> {
                val k = Kasa.kartlar().find { it.kimlik == kimlik } ?: return hata("okunamadi")
                // kartKaydet is called with an empty number and the card's existing kimlik; a null
                // result is reported as "okunamadi".
                kartPenceresi(a, k, "") { sonuc ->
                    if (sonuc == null) iptal()
                    else arkada({ Kasa.kartKaydet("", sonuc.first, sonuc.second.first, sonuc.second.second, k.kimlik) }) {
                        if (it == null) hata("okunamadi") else tamam()
                    }
                }
            }
            "parola-ice-aktar" -> iceAktar(a, tamam)
            else -> hata("islem")
        }
    }

    /**
     * Kasayı açar. Doğrulama sürüyorsa ya da ekran kilidi yoksa hata döner;
     * doğrulama başarılıysa listeyle birlikte yeni bir oturum jetonu döner.
     */
    private fun dogrula(cevap: (JSONObject) -> Unit) {
        // A second "ac" while a prompt is open is refused, not queued.
        if (dogruluyor) return cevap(JSONObject().put("hata", "mesgul"))
        if (!Kasa.kilitVar()) return cevap(JSONObject().put("hata", "kilit-yok"))
        // Without a foreground activity the request is answered as a refusal.
        val a = Kabuk.ekran() ?: return cevap(JSONObject().put("hata", "red"))
        dogruluyor = true
        // Clearing the token before prompting makes any pending operation on the old token end
        // with "kilitli", even if this authentication fails.
        jeton = null
        Kasa.dogrula(a, L("Kayıtlı parolalarını ve kartlarını görmek için")) { ok ->
            dogruluyor = false
            if (!ok) cevap(JSONObject().put("hata", "red"))
            else {
                // Each opening gets a fresh random token, so tokens from earlier sessions stop
                // matching.
                val yeni = UUID.randomUUID().toString()
                jeton = yeni
                // Açılış günlüğe yazılır.
                Gunluk.yaz("KASA açıldı (Ayarlar)")
                cevap(liste().put("tamam", true).put("jeton", yeni))
            }
        }
    }

    /**
     * f runs on a new thread named "kasa" and its result is posted back to the main looper, so
     * sonra may touch dialogs and the fields safely from the UI thread.
     */
    private fun <T> arkada(f: () -> T, sonra: (T) -> Unit) {
        thread(name = "kasa") { val r = f(); ana.post { sonra(r) } }
    }

    /** Pencerenin ekran görüntüsünü engeller ve onu açık pencere olarak kaydeder. */
    private fun guvenli(d: AlertDialog, kapaninca: () -> Unit = {}): AlertDialog {
        // FLAG_SECURE keeps the dialog out of screenshots, screen recording and the recent-apps
        // preview.
        d.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // The identity check keeps a newer dialog registered if this one's dismissal arrives after
        // it was replaced; kapaninca runs on every dismissal, which is how the import summary
        // reports completion.
        d.setOnDismissListener { if (pencere === d) pencere = null; kapaninca() }
        // Registering here is what makes isleAna answer "mesgul" and lets uygulamaPasif cancel
        // this dialog.
        pencere = d
        return d
    }

    /**
     * Vertical container with 20 dp side padding, 8 dp at the top and none at the bottom.
     */
    private fun kutu(a: Activity): LinearLayout =
        LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), 0) }

    private fun alan(a: Activity, ipucu: String, deger: String, tur: Int): EditText =
        EditText(a).apply { hint = ipucu; setText(deger); inputType = tur; setSingleLine() }

    private fun not(a: Activity, s: String): TextView =
        TextView(a).apply { text = s; alpha = 0.7f; setPadding(0, 0, 0, Ui.dp(a, 8)) }

    /**
     * Hesap adını ve parolayı düzeltme penceresi. Sonuç ya da vazgeçilirse
     * null yalnızca bir kez döner.
     */
    private fun parolaPenceresi(a: Activity, p: Kasa.Parola, parola: String, bitti: (Pair<String, String>?) -> Unit) {
        val v = kutu(a)
        val hesap = alan(a, L("Hesap"), p.hesap, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val parolaAlan = alan(a, L("Parola"), parola,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val goster = CheckBox(a).apply {
            text = L("Parolayı göster")
            setOnCheckedChangeListener { _, isaretli ->
                val nerede = parolaAlan.selectionEnd
                // Changing inputType resets the cursor, so its position is saved first and
                // restored, with max turning a missing selection's -1 into 0.
                parolaAlan.inputType = (if (isaretli) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                parolaAlan.setSelection(max(0, nerede))
            }
        }
        v.addView(not(a, L("Hesap adını ya da parolayı düzelt.")))
        v.addView(hesap); v.addView(parolaAlan); v.addView(goster)
        var kapandi = false
        // kapandi guarantees bitti runs once, whether the dialog ends by a button or by back press
        // through the cancel listener.
        fun bir(sonuc: Pair<String, String>?) { if (!kapandi) { kapandi = true; bitti(sonuc) } }
        // The account is trimmed but the password is kept exactly as typed, spaces included.
        AlertDialog.Builder(a).setTitle(p.site).setView(v)
            .setPositiveButton(L("Kaydet")) { _, _ -> bir(Pair(hesap.text.toString().trim(), parolaAlan.text.toString())) }
            .setNegativeButton(L("Vazgeç")) { _, _ -> bir(null) }
            .setOnCancelListener { bir(null) }
            .create().let { guvenli(it) }.show()
    }

    /**
     * Kartın üzerindeki adı ve son kullanma tarihini düzeltme penceresi; numara
     * değişmez. Geçersiz tarihte pencere, yazılan ad korunarak hata metniyle
     * yeniden açılır.
     */
    private fun kartPenceresi(a: Activity, k: Kasa.Kart, hata: String, bitti: (Pair<String, Pair<Int, Int>>?) -> Unit) {
        val v = kutu(a)
        val ad = alan(a, L("Kartın üzerindeki ad"), k.sahip,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val skt = alan(a, L("AA/YY"), KasaMantik.sktYazi(k.ay, k.yil),
            InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE)
        // A non-empty hata replaces the instructions, so the reopened dialog shows why the date
        // was rejected.
        v.addView(not(a, hata.ifEmpty {
            L("Kartın üzerindeki adı ya da son kullanma tarihini düzelt. Numara değişmez; yeni kart için kart ekle.")
        }))
        v.addView(ad); v.addView(skt)
        var kapandi = false
        fun bir(sonuc: Pair<String, Pair<Int, Int>>?) { if (!kapandi) { kapandi = true; bitti(sonuc) } }
        AlertDialog.Builder(a).setTitle(k.ad).setView(v)
            .setPositiveButton(L("Kaydet")) { _, _ ->
                val s = KasaMantik.sktCoz(skt.text.toString())
                if (s == null) {
                    // Setting kapandi directly means this dialog reports no result; the reopened
                    // dialog carries the same bitti and answers the request once.
                    kapandi = true
                    ana.post { kartPenceresi(a,
                        k.copy(sahip = ad.text.toString()),  // yazdığı korunsun, yalnızca SKT dönsün
                        L("Son kullanma tarihi AA/YY biçiminde olmalı."), bitti) }
                } else bir(Pair(ad.text.toString(), s))
            }
            .setNegativeButton(L("Vazgeç")) { _, _ -> bir(null) }
            .setOnCancelListener { bir(null) }
            .create().let { guvenli(it) }.show()
    }

    /**
     * Confirmation dialog in which a back press or outside cancel counts as "no".
     */
    private fun silOnayi(a: Activity, soru: String, bitti: (Boolean) -> Unit) {
        var kapandi = false
        fun bir(evet: Boolean) { if (!kapandi) { kapandi = true; bitti(evet) } }
        AlertDialog.Builder(a)
            .setTitle(soru)
            .setMessage(L("Telefonun güvenli deposundan silinir, geri alınamaz."))
            .setPositiveButton(L("Sil")) { _, _ -> bir(true) }
            .setNegativeButton(L("Vazgeç")) { _, _ -> bir(false) }
            .setOnCancelListener { bir(false) }
            .create().let { guvenli(it) }.show()
    }

    /**
     * The trailing defaults carry what the user typed into a dialog reopened after a validation
     * error.
     */
    private fun kartEkle(a: Activity, hata: String, bitti: () -> Unit, numara: String = "", ad: String = "", skt: String = "") {
        val v = kutu(a)
        val numaraAlan = alan(a, L("Kart numarası"), numara,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        val adAlan = alan(a, L("Kartın üzerindeki ad"), ad,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val sktAlan = alan(a, L("AA/YY"), skt,
            InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE)
        // CVC için alan yok; saklanmaz.
        v.addView(not(a, hata.ifEmpty { L("Güvenlik kodu (CVC) saklanmaz; ödemede sen girersin.") }))
        v.addView(numaraAlan); v.addView(adAlan); v.addView(sktAlan)
        var kapandi = false
        fun bir() { if (!kapandi) { kapandi = true; bitti() } }
        AlertDialog.Builder(a).setTitle(L("Kart ekle")).setView(v)
            .setPositiveButton(L("Kaydet")) { _, _ ->
                val n = KasaMantik.rakam(numaraAlan.text.toString())
                val s = KasaMantik.sktCoz(sktAlan.text.toString())
                // yine marks this dialog finished and reopens a new one with all three fields
                // refilled and the error shown; bitti passes along so only the final dialog
                // answers.
                fun yine(h: String) { kapandi = true; ana.post { kartEkle(a, h, bitti, numaraAlan.text.toString(), adAlan.text.toString(), sktAlan.text.toString()) } }
                when {
                    // The number is checked before the date, so a form wrong in both first shows
                    // only the number error.
                    !KasaMantik.luhn(n) -> yine(L("Kart numarası geçerli değil."))
                    s == null -> yine(L("Son kullanma tarihi AA/YY biçiminde olmalı."))
                    else -> { kapandi = true
                        // bitti, which sends the refreshed list, runs only after kartKaydet has
                        // finished on the background thread; a card that was not saved reopens the
                        // dialog with the error.
                        arkada({ Kasa.kartKaydet(n, adAlan.text.toString(), s.first, s.second) }) {
                            if (it == null) yine(L("Kart kaydedilemedi.")) else bitti() } }
                }
            }
            .setNegativeButton(L("Vazgeç")) { _, _ -> bir() }
            .setOnCancelListener { bir() }
            .create().let { guvenli(it) }.show()
    }

    // -- İçe aktarma --

    private fun iceAktar(a: Activity, bitti: () -> Unit) {
        // Stored before launching the picker; a null Uri, meaning nothing was chosen, just sends
        // the current list.
        dosyaCevap = { u ->
            dosyaSeciliyor = false
            if (u == null) bitti() else oku(a, u, bitti)
        }
        // Set so uygulamaPasif does not lock the vault while the picker covers the app.
        dosyaSeciliyor = true
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/csv", "text/comma-separated-values",
                "text/plain", "application/csv", "application/vnd.ms-excel", "application/octet-stream"))
        // If launching fails, the picking state is reset and the request is answered at once.
        try { a.startActivityForResult(intent, KOD_DOSYA) }
        catch (_: Exception) { dosyaSeciliyor = false; dosyaCevap = null; bitti() }
    }

    /** Dosya seçicinin ([KOD_DOSYA]) sonucu buraya gelir; vazgeçildiyse null. */
    fun dosyaGeldi(u: Uri?) { val c = dosyaCevap; dosyaCevap = null; dosyaSeciliyor = false; c?.invoke(u) }

    private fun oku(a: Activity, u: Uri, bitti: () -> Unit) = arkada({
        try {
            // The size is checked after reading: a file over 20,000,000 bytes, or a null stream,
            // yields null and the "Dosya okunamadı." message.
            val metin = a.contentResolver.openInputStream(u)?.use { giris ->
                val bayt = giris.readBytes(); if (bayt.size > 20_000_000) null
                else bayt.toString(Charsets.UTF_8)
            } ?: return@arkada null
            // KasaMantik.iceAktar returns parsed rows and a count of rows it already discarded,
            // which seeds the skipped total.
            val (satirlar, cozumdeAtlanan) = KasaMantik.iceAktar(metin)
            var alinan = 0; var atlanan = cozumdeAtlanan
            for (r in satirlar) {
                var ok = false
                // A row with several sites counts once: imported if any parolaKaydet returns true,
                // else skipped; two sites with one success add 1 to alinan only.
                for (site in r.siteler) if (Kasa.parolaKaydet(site, r.hesap, r.parola)) ok = true
                if (ok) alinan++ else atlanan++
            }
            Pair(alinan, atlanan)
        } catch (e: Exception) { Gunluk.yaz("KASA içe aktarma okunamadı: ${e.javaClass.simpleName}"); null }
    }) { sonuc ->
        Gunluk.yaz("KASA içe aktarıldı: ${sonuc?.first ?: 0} kayıt")
        // Dosyanın sağlayıcısı silmeyi destekliyorsa dosyayı silme teklif edilir.
        val silinebilir = try {
            // Deletion is offered only for a document Uri whose COLUMN_FLAGS includes
            // FLAG_SUPPORTS_DELETE; any query failure counts as not deletable.
            DocumentsContract.isDocumentUri(a, u) && a.contentResolver.query(u,
                arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)?.use { c ->
                c.moveToFirst() && (c.getInt(0) and DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0
            } ?: false
        } catch (_: Exception) { false }
        // Counts appear only when reading succeeded, always followed by the plaintext warning.
        val mesaj = if (sonuc == null) L("Dosya okunamadı.")
            else L("{alinan} parola alındı, {atlanan} kayıt atlandı.", "alinan" to sonuc.first, "atlanan" to sonuc.second) +
                "\n\n" + L("Dosyada parolalar açık yazılı. Silmeni öneririm.")
        val b = AlertDialog.Builder(a).setTitle(L("Parolaları içe aktar")).setMessage(mesaj)
            .setNegativeButton(L("Tamam")) { _, _ -> }
        // The delete button appears only when something was read and the provider allows deletion;
        // a failing delete is ignored.
        if (sonuc != null && silinebilir) b.setPositiveButton(L("Dosyayı sil")) { _, _ ->
            try { DocumentsContract.deleteDocument(a.contentResolver, u) } catch (_: Exception) {} }
        // bitti is passed as kapaninca, so the list is sent only after this summary is dismissed
        // by any button or by cancel.
        b.create().let { guvenli(it, bitti) }.show()
    }
}
