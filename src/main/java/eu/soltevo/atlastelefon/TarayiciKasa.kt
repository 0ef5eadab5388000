/*
 * Hooks a password and card vault into in-app WebViews. An injected watcher script reports form
 * submissions, card field values and the position of a focused login or card box through a
 * JavaScript bridge. The Kotlin side turns these reports into a floating suggestion list, a
 * save/update strip, and autofill after device authentication. Bridge calls are posted to the main
 * looper, where all shared state lives: per-WebView Durum, the single suggestion box, the strip
 * and the pending offers. Views must be attached with tak before anything shows. Each fill probes
 * the page, unlocks the entry, re-checks the host, then injects a fill script.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import eu.soltevo.atlastelefon.Ui.dp
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Locale
import java.util.WeakHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

// Tarayıcının Kasa kancası: sayfaya enjekte edilen betik form olaylarını ve giriş kutusunun
// konumunu köprüyle telefona bildirir. Oradan kayıtlı parola/kart önerisi, kaydet/güncelle
// teklifi ve "bu sitede sorma" çıkar. Doldurma ve teklif yalnız güvenli kökende ve sayfanın
// konağı siteyle eşleşirken yapılır.
object TarayiciKasa {

    /**
     * JavascriptInterface methods run on a WebView background thread, so every message is posted
     * through this handler before it touches views or the maps below.
     */
    private val ana = Handler(Looper.getMainLooper())

    /**
     * The WebView is held weakly so the bridge does not keep a closed tab alive. If the WebView is
     * gone by the time the post runs, the message is dropped.
     */
    private class Kanal(private val w: WeakReference<WebView>) {
        @JavascriptInterface
        fun ileti(json: String) {
            // Oversized messages are dropped before parsing, and malformed JSON is silently
            // ignored, so the page cannot make the bridge throw.
            if (json.length > 4000) return
            val o = try { JSONObject(json) } catch (e: Exception) { return }
            // The parsed message reaches iletiGeldi on the main thread only while the WebView is
            // still reachable.
            ana.post { w.get()?.let { iletiGeldi(it, o) } }
        }
    }

    // Bir sayfanın geçici durumu. Sayfa başına WeakHashMap: sekme ölünce kendiliğinden uçar.
    private class Taslak(val site: String) {
        /**
         * Holds digits only, and is set only after KasaMantik.luhn accepts them.
         */
        var numara = ""
        var sahip = ""
        /**
         * Month 1..12; 0 means not seen yet, and gonder and kartTeklifEt treat 0 as an unknown
         * expiry.
         */
        var ay = 0
        /**
         * Year as normalised by KasaMantik.yil4, or taken from KasaMantik.sktCoz; 0 means unknown.
         */
        var yil = 0
        /**
         * Time of the last recorded field. A draft older than 15 minutes is replaced on the next
         * value and refused on submit.
         */
        var zaman = 0L
    }

    /**
     * State for one WebView, created on demand by durum and kept until the WebView is released or
     * webGitti runs.
     */
    private class Durum {
        var sonKullanici: Pair<String, String>? = null // site, kullanıcı adı
        var taslak: Taslak? = null
        /**
         * Compared character for character in teklifEt. The account part is lowercased, so a
         * resubmitted "Alice" still matches a fill made for "alice".
         */
        var doldurulan = "" // site\u0000hesap\u0000parola-özeti; kendi doldurmamıza kaydetme sormasın
        var kartDoldurulan = "" // kart numarasının özeti; kendi doldurmamızda kart sormasın
    }

    /**
     * Weak keys let an entry disappear once its WebView is unreachable; webGitti also removes it
     * explicitly.
     */
    private val durumlar = WeakHashMap<WebView, Durum>()

    /**
     * Lazily creates the state on the first message or fill for a WebView.
     */
    private fun durum(w: WebView) = durumlar.getOrPut(w) { Durum() }

    /**
     * Android exposes an added interface only from the next page load, so this must run before the
     * first navigation. The name must match the window.__atlasKasa lookup in IZLE_JS.
     */
    fun webKur(w: WebView) {
        w.addJavascriptInterface(Kanal(WeakReference(w)), "__atlasKasa")
    }

    // Yeni sayfa başlayınca o sayfaya ait öneri kapanır.
    fun sayfaBasladi(w: WebView) {
        // Only the box owned by this WebView is hidden; a box shown for another tab stays.
        if (oneriWeb?.get() === w) oneriKapat()
    }

    // Sayfa yüklendiğinde izleme betiği enjekte edilir; betik sayfa başına bir kez kurulur.
    fun sayfaYuklendi(w: WebView) {
        // The watcher sets window.__atlasKasaIzle and returns early if it is already set, so
        // repeated loads of the same document install it once. It also returns if the bridge is
        // missing. Only trusted events move focus tracking. Submit, button clicks and Enter send
        // gonderim and card values. Change and focusout send card values. Clicks and Tab focus
        // report field geometry, which is re-sent once per animation frame on scroll and resize.
        // Exceptions from a torn-down WebView are swallowed.
        try { w.evaluateJavascript(IZLE_JS, null) } catch (e: Exception) {}
    }

    // Öndeki sekme değişince öneri kapanır, şerit öndeki sekmeye göre tazelenir.
    fun ondekiDegisti() {
        // Pending offers are kept; the strip is redrawn so it shows only what belongs to the new
        // front tab.
        oneriKapat()
        teklifGoster()
    }

    // WebView gidince durumu ve önerisi bırakılır.
    fun webGitti(w: WebView) {
        // Removing the state also drops the draft and fill markers for this WebView.
        durumlar.remove(w)
        if (oneriWeb?.get() === w) oneriKapat()
        // The redraw lets teklifGoster discard offers whose tab has left the panel.
        teklifGoster()
    }

    /**
     * Hidden with GONE rather than removed, so oneriGoster only refills and repositions it.
     */
    private var oneri: LinearLayout? = null // sahne başına bir kez kurulur, içeriği her seferde değişir
    /**
     * WebView that owns the visible box; null whenever the box is hidden.
     */
    private var oneriWeb: WeakReference<WebView>? = null
    /**
     * Save/update strip attached to the body; its children are rebuilt on every teklifGoster.
     */
    private var serit: LinearLayout? = null
    /**
     * At most one password offer exists across all tabs; a newer one replaces it.
     */
    private var teklif: Teklif? = null
    /**
     * At most one card offer exists across all tabs. It is shown before the password offer.
     */
    private var kartTeklif: KartTeklif? = null
    /**
     * Dark-mode flag set by tak. It drives ink and the background colours.
     */
    private var koyu = false
    private var suruyor = false // bir doldurma dizisi sürerken yenisi başlamasın

    /**
     * Holds the plaintext password in memory until the user answers or teklifGoster expires the
     * offer after 5 minutes.
     */
    private class Teklif(
        val web: WeakReference<WebView>,
        val site: String,
        val hesap: String,
        val parola: String,
        val guncelle: Boolean, // aynı hesabın farklı parolası; sessiz üzerine yazma yok
        val zaman: Long = System.currentTimeMillis(),
    )

    /**
     * Card offer built from a submitted draft. The number is kept in full so Kasa.kartKaydet can
     * store it.
     */
    private class KartTeklif(
        val web: WeakReference<WebView>,
        val site: String,
        val numara: String,
        val sahip: String,
        val ay: Int,
        val yil: Int,
        val guncelle: String?, // mevcut kartın kimliği; null ise yeni kayıt
        val zaman: Long = System.currentTimeMillis(),
    )

    // Öneri kutusunu sahneye, teklif şeridini gövdeye takar; k koyu kiptir.
    fun tak(c: Context, sahne: FrameLayout, govde: LinearLayout, k: Boolean) {
        /**
         * The mode is stored before any view is built, so both the box and the strip pick up the
         * right colours.
         */
        koyu = k
        val o = oneri
        /**
         * A box attached to a different scene, for example after the screen is rebuilt, is
         * detached and replaced with one made from the new context.
         */
        if (o == null || o.parent !== sahne) {
            (o?.parent as? ViewGroup)?.removeView(o)
            // Starts hidden. The 8dp elevation keeps it above the WebView.
            oneri = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE; elevation = dp(c, 8).toFloat() }
            // The 280dp width is only a starting value; oneriGoster sets new layout params each
            // time it shows the box.
            sahne.addView(oneri, FrameLayout.LayoutParams(dp(c, 280), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val s = serit
        /**
         * The same rule applies to the strip: reuse it only if it is still in this body, otherwise
         * rebuild it.
         */
        if (s == null || s.parent !== govde) {
            (s?.parent as? ViewGroup)?.removeView(s)
            serit = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
            // Added last, so the strip sits at the bottom of the body.
            govde.addView(serit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        /**
         * Hides any stale suggestion and redraws the strip from the pending offers.
         */
        oneriKapat()
        teklifGoster()
    }

    /**
     * Drops only view references. Pending offers survive and appear again after the next tak.
     */
    fun cikar() { oneri = null; serit = null; oneriWeb = null }

    fun oneriKapat() {
        oneri?.visibility = View.GONE
        // Clearing the owner stops a later odak-bitti or sayfaBasladi from acting on a box that is
        // already hidden.
        oneriWeb = null
    }

    /**
     * Returns null when the WebView has no URL; callers then ignore the message.
     */
    private fun adres(w: WebView): Uri? = w.url?.let { Uri.parse(it) }

    /**
     * The site always comes from the WebView's own URL, never from the message, and is lowercased
     * to match what the scripts compare against location.hostname.
     */
    private fun iletiGeldi(w: WebView, d: JSONObject) {
        // Messages from WebViews that TarayiciPanel no longer holds are ignored.
        if (!TarayiciPanel.icinde(w)) return
        val u = adres(w) ?: return
        val site = u.host?.lowercase(Locale.ROOT) ?: return
        // True only when KasaMantik.guvenliKoken accepts this scheme and host. Card values,
        // password offers and suggestions all require it.
        val guvenli = KasaMantik.guvenliKoken(u.scheme, site)
        val dur = durum(w)
        // Unknown event names fall through and do nothing.
        when (d.optString("olay")) {
            "kullanici" -> {
                val k = d.optString("deger")
                // The username is capped at 200 characters and paired with its site, so a later
                // gonderim on another site cannot borrow it.
                if (k.isNotEmpty()) dur.sonKullanici = site to k.take(200)
            }
            "odak" -> oneriGoster(w, d, site, guvenli)
            "odak-bitti" -> { if (oneriWeb?.get() === w) oneriKapat() }
            // Kart alanı değeri yalnız güvenli kökende taslağa alınır; taslak 15 dakika yaşar.
            "deger" -> {
                val v = d.optString("deger")
                // Empty values, values over 100 characters and values from rejected origins never
                // reach the draft.
                if (!guvenli || v.isEmpty() || v.length > 100) return
                val simdi = System.currentTimeMillis()
                // The draft is reused only for the same site within 15 minutes. For example, a
                // value arriving 16 minutes after the last one starts a new Taslak and drops the
                // earlier fields.
                val b = dur.taslak?.takeIf { it.site == site && simdi - it.zaman < 15 * 60_000L }
                    ?: Taslak(site)
                // The type comes from the watcher's kartTuru. The script never sends csc values.
                when (d.optString("tur")) {
                    "numara" -> {
                        val r = KasaMantik.rakam(v)
                        // A number that fails Luhn is not stored, but the draft's time is still
                        // refreshed below.
                        if (KasaMantik.luhn(r)) b.numara = r
                    }
                    "ad" -> b.sahip = v.take(100)
                    "skt" -> KasaMantik.sktCoz(v)?.let { (a, y) -> if (a > 0) { b.ay = a; b.yil = y } }
                    "ay" -> KasaMantik.rakam(v).toIntOrNull()?.let { if (it in 1..12) b.ay = it }
                    "yil" -> KasaMantik.rakam(v).toIntOrNull()?.let { if (it > 0) b.yil = KasaMantik.yil4(it) }
                    else -> return
                }
                b.zaman = simdi
                // Stored after every accepted field, so the 15-minute window restarts each time.
                dur.taslak = b
            }
            // Gönderimde taslak, numarası varsa ve tazeyse kart teklifine döner.
            "gonder" -> {
                // The watcher sends gonder on both submit and button click. Clearing the draft
                // below means the second signal finds nothing.
                val t = dur.taslak ?: return
                // An offer needs a number, a draft no older than 15 minutes, the same site and an
                // accepted origin.
                if (t.numara.isEmpty() || System.currentTimeMillis() - t.zaman > 15 * 60_000L
                    || t.site != site || !guvenli) return
                dur.taslak = null
                // The draft is consumed before the offer is made, so it can never become a second
                // offer.
                kartTeklifEt(w, t)
            }
            "gonderim" -> {
                // Kullanıcı adı gelmediyse bu sitede son girilen kullanılır.
                val p = d.optString("parola")
                // Passwords longer than 512 characters are ignored.
                if (!guvenli || p.isEmpty() || p.length > 512) return
                // Covers two-step logins where the username was sent earlier by a change event on
                // this site. If there is none, the offer has an empty account.
                val k = d.optString("kullanici").take(200).ifEmpty {
                    dur.sonKullanici?.takeIf { it.first == site }?.second ?: ""
                }
                teklifEt(w, site, k, p)
            }
        }
    }

    /**
     * Returns the ink colour with alpha a: white on dark, near-black on light. For example,
     * ink(140) is about 55% opaque.
     */
    private fun ink(a: Int) = if (koyu) Color.argb(a, 255, 255, 255) else Color.argb(a, 10, 10, 10)

    private fun oneriGoster(w: WebView, d: JSONObject, site: String, guvenli: Boolean) {
        // Nothing is shown until tak has attached the box to a FrameLayout scene.
        val o = oneri ?: return
        val sahne = o.parent as? FrameLayout ?: return
        // The box hides when the message comes from a background tab, while a fill is running, or
        // on a rejected origin.
        if (w !== TarayiciPanel.ondeki() || suruyor || !guvenli) { oneriKapat(); return }
        val c = o.context
        // The watcher sets tur to "kart" only for card number boxes; anything else lists
        // passwords.
        val kart = d.optString("tur") == "kart"
        // Her satır, tıklanınca çalışacak doldurmayla birlikte tutulur.
        val satirlar = ArrayList<Pair<String, () -> Unit>>()
        val baslik = if (kart) {
            // Cards are not filtered by site, unlike passwords. At most six are listed, and
            // expired cards stay selectable with a suffix.
            for (k in Kasa.kartlar().take(6))
                satirlar.add((k.ad + (if (k.gecmis) " (${L("süresi geçmiş")})" else "")) to
                    { kartDoldur(w, site, k.kimlik) })
            L("Kayıtlı kart, cihaz doğrulamasıyla")
        } else {
            // Entries for this site only, at most six; an empty account gets a placeholder label.
            for (k in Kasa.parolalar(site).take(6))
                satirlar.add(k.hesap.ifEmpty { L("(adsız hesap)") } to { parolaDoldur(w, site, k.hesap) })
            L("Kayıtlı parola, cihaz doğrulamasıyla")
        }
        val vw = d.optDouble("vw", 0.0)
        // A missing or zero viewport width, or an unlaid-out WebView, makes scaling impossible, so
        // the box hides.
        if (satirlar.isEmpty() || vw <= 0 || w.width <= 0) { oneriKapat(); return }
        // Sayfa koordinatları CSS pikselidir; WebView pikseline ölçeklenir.
        val oran = w.width / vw
        val x = d.optDouble("x") * oran
        val y = d.optDouble("y") * oran
        val kg = d.optDouble("w") * oran
        val ky = d.optDouble("h") * oran
        // The field has scrolled fully above or below the WebView.
        if (y + ky < 0 || y > w.height) { oneriKapat(); return } // kaydırma: kutu görüş alanı dışında
        // Rows are rebuilt every time; the box view itself is reused.
        o.removeAllViews()
        o.background = GradientDrawable().apply {
            cornerRadius = dp(c, 12).toFloat()
            setColor(if (koyu) Color.rgb(18, 18, 18) else Color.WHITE)
            setStroke(dp(c, 1), ink(if (koyu) 61 else 51))
        }
        o.addView(TextView(c).apply {
            text = baslik; textSize = 11.5f; setTextColor(ink(140))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 4))
        })
        val tv = TypedValue()
        // The theme ripple background is used if it resolves; if resourceId stays 0, the rows keep
        // no background.
        c.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        for ((ad, eylem) in satirlar) o.addView(TextView(c).apply {
            text = ad; textSize = 15f; setTextColor(ink(255))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE; gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(c, 48); setPadding(dp(c, 14), 0, dp(c, 14), 0)
            if (tv.resourceId != 0) setBackgroundResource(tv.resourceId)
            isClickable = true; contentDescription = ad
            // The box hides before the action runs, so it is not left over the page during
            // authentication.
            setOnClickListener { oneriKapat(); eylem() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A 6dp spacer pads the bottom of the list.
        o.addView(View(c), LinearLayout.LayoutParams(1, dp(c, 6)))
        val pay = dp(c, 8)
        // Field width clamped to 240..360dp, then to the scene width minus an 8dp margin on each
        // side. At density 3, a 600 px field becomes 720 px; in a 700 px scene it becomes 652 px.
        val gen = kg.toInt().coerceAtLeast(dp(c, 240)).coerceAtMost(dp(c, 360)).coerceAtMost(sahne.width - 2 * pay)
        // Measuring with an exact width and unbounded height gives the final height before
        // placement.
        o.measure(
            View.MeasureSpec.makeMeasureSpec(gen, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val yuk = o.measuredHeight
        // By default the box sits 4dp below the field.
        var ust = (y + ky).toInt() + dp(c, 4)
        // Flips above only if the box does not fit below but fits above. Example: scene 2000, pay
        // 24, yuk 400, field 1700..1800 gives ust 1804; 1804+400 > 1976, so ust becomes
        // 1700-12-400 = 1288.
        if (ust + yuk > sahne.height - pay && y.toInt() - dp(c, 4) - yuk > pay)
            ust = y.toInt() - dp(c, 4) - yuk // altta sığmıyorsa üste çevir
        // The coerceAtLeast keeps the coerceIn range valid when the scene is narrower than the box
        // plus margins.
        val sol = x.toInt().coerceIn(pay, (sahne.width - gen - pay).coerceAtLeast(pay))
        o.layoutParams = FrameLayout.LayoutParams(gen, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = sol
            // Vertical position clamped inside the scene with the same 8dp margin.
            topMargin = ust.coerceIn(pay, (sahne.height - yuk - pay).coerceAtLeast(pay))
        }
        o.visibility = View.VISIBLE
        // Raises the box above scene children added after it.
        o.bringToFront()
        // Records the owner, so this tab's odak-bitti, sayfaBasladi or webGitti can hide the box.
        oneriWeb = WeakReference(w)
    }

    // Doldurulan özetinin karşılaştırması için: parolanın kendisi durumda tutulmasın.
    private fun ozet(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun bilgi(s: String) {
        // Shows nothing when Kabuk.ekran returns null.
        Kabuk.ekran()?.let { Toast.makeText(it, s, Toast.LENGTH_SHORT).show() }
    }

    /**
     * evaluateJavascript delivers its callback on the main thread. A result that is not a JSON
     * object, a null result, or a thrown exception all reach bitti as null, which callers treat as
     * failure.
     */
    private fun calistir(w: WebView, js: String, bitti: (JSONObject?) -> Unit) {
        try {
            w.evaluateJavascript(js) { v ->
                val o = if (v == null || v == "null") null else try { JSONObject(v) } catch (e: Exception) { null }
                bitti(o)
            }
        } catch (e: Exception) { bitti(null) }
    }

    // Enjeksiyondan sonra hâlâ aynı sitede miyiz (dönüş zinciri sırasında sekme değişmiş olabilir).
    private fun ayniSayfa(w: WebView, site: String): Boolean =
        TarayiciPanel.icinde(w) && adres(w)?.host?.lowercase(Locale.ROOT) == site

    /**
     * Quotes and backslashes in site or account names are escaped, so they cannot end the literal
     * early.
     */
    private fun q(s: String): String = JSONObject.quote(s) // JS dize sabiti olarak tırnaklar

    // Yoklama/doldurma betiği: parola null ise yalnız kutular yoklanır.
    private fun parolaJs(site: String, kullanici: String, parola: String?): String =
        "(function(site, kullanici, parola) {\n" + PAROLA_ORTAK_JS + "\n" + PAROLA_DOLDUR_GOVDE + "\n})(" +
            q(site) + ", " + q(kullanici) + ", " + (parola?.let { q(it) } ?: "null") + ")"

    // Yoklama/doldurma betiği: kart null ise yalnız alanlar sayılır.
    private fun kartJs(kok: String, kart: JSONObject?): String =
        "(function(kok, kart) {\n" + KART_ORTAK_JS + "\n" + KART_DOLDUR_GOVDE + "\n})(" +
            q(kok) + ", " + (kart?.toString() ?: "null") + ")"

    // Önce form yoklanır, sonra cihaz doğrulaması istenir; parola kutusu yoksa yalnız
    // kullanıcı adı doğrulamasız doldurulur.
    private fun parolaDoldur(w: WebView, site: String, hesap: String) {
        // Authentication needs a current screen; without one the fill never starts.
        val e = Kabuk.ekran() ?: return
        if (suruyor) return
        // Set before the first async step; every branch below ends in bitir, otherwise no later
        // fill could start.
        suruyor = true
        fun bitir() { suruyor = false }
        // Probe call: with a null password the script checks that location.hostname equals site,
        // then reports whether usable password and username boxes exist, without writing anything.
        calistir(w, parolaJs(site, "", null)) { bak ->
            val k = Kasa.parolalar(site).find { it.hesap == hesap }
            // Stops on an address error, a form with neither box, a deleted entry, or a tab that
            // navigated elsewhere.
            if (bak == null || bak.has("hata") || (!bak.optBoolean("parola") && !bak.optBoolean("kullanici"))
                || k == null || !ayniSayfa(w, site)
            ) { bitir(); return@calistir }
            if (!bak.optBoolean("parola")) {
                // Parola kutusu yok: yalnız kullanıcı adı, doğrulamasız.
                calistir(w, parolaJs(site, k.hesap, "")) { bitir() }
                return@calistir
            }
            // Kasa.dogrulaVeAc asks for device authentication and returns the plaintext for
            // k.gizli, or null with a reason.
            Kasa.dogrulaVeAc(e, L("{site} için kayıtlı parolanı kullanmak", "site" to site), k.gizli) { p, neden ->
                if (p == null) {
                    bitir()
                    // Only the "okunamadi" reason shows a toast; other failures end silently.
                    if (neden == "okunamadi") bilgi(L("Kayıtlı parola okunamadı."))
                    return@dogrulaVeAc
                }
                // The user may have navigated while the prompt was open, so the host is checked
                // again.
                if (!ayniSayfa(w, site)) { bitir(); return@dogrulaVeAc }
                // The fill script writes the username only if it differs and always writes the
                // password. Each write uses the native value setter and fires input and change
                // events.
                calistir(w, parolaJs(site, k.hesap, p)) { r ->
                    if (r?.optBoolean("tamam") == true) {
                        // Marks this fill, so the submission it leads to is not offered back for
                        // saving; teklifEt builds the same string.
                        durum(w).doldurulan = "$site\u0000${k.hesap.lowercase(Locale.ROOT)}\u0000${ozet(p)}"
                        // The log records only the site, never the account or password.
                        Gunluk.yaz("KASA kayıtlı parola cihaz doğrulamasıyla dolduruldu: $site")
                    }
                    bitir()
                }
            }
        }
    }

    // Önce numara kutusu yoklanır, sonra cihaz doğrulaması, ardından doldurma.
    private fun kartDoldur(w: WebView, site: String, kimlik: String) {
        // As with passwords, authentication needs a current screen.
        val e = Kabuk.ekran() ?: return
        if (suruyor) return
        val u = adres(w) ?: return
        val kok = (u.scheme ?: "").lowercase(Locale.ROOT) + "://" + site +
            (if (u.port > 0) ":${u.port}" else "")
        suruyor = true
        fun bitir() { suruyor = false }
        // Probe call: with a null card the script returns a count per field type found in the
        // document and up to 200 open shadow roots, skipping disabled, read-only or hidden fields.
        calistir(w, kartJs(kok, null)) { bak ->
            val k = Kasa.kartlar().find { it.kimlik == kimlik }
            // Only a detected card number field makes a fill worth starting.
            val numaraVar = bak?.optJSONObject("alanlar")?.has("numara") == true
            if (bak == null || bak.has("hata") || !numaraVar || k == null || !ayniSayfa(w, site)) {
                bitir(); return@calistir
            }
            // The prompt names the site and the card label; n is the decrypted number.
            Kasa.dogrulaVeAc(e, L("{site} için kayıtlı kartını ({kart}) kullanmak", "site" to site, "kart" to k.ad), k.gizli) { n, neden ->
                if (n == null) {
                    bitir()
                    if (neden == "okunamadi") bilgi(L("Kayıtlı kart okunamadı."))
                    return@dogrulaVeAc
                }
                // The host is re-checked after the prompt, as in parolaDoldur.
                if (!ayniSayfa(w, site)) { bitir(); return@dogrulaVeAc }
                // Holder and expiry come from the stored entry; only the number needed decrypting.
                val kart = JSONObject().put("numara", n).put("sahip", k.sahip).put("ay", k.ay).put("yil", k.yil)
                // The script spreads the number across three or more short split boxes, or writes
                // it to the first number box. It then fills holder and expiry: one combined box
                // with the month and a two- or four-digit year, or separate month and year fields,
                // including SELECT option matching.
                calistir(w, kartJs(kok, kart)) { r ->
                    if (r?.optJSONArray("dolan")?.toString()?.contains("\"numara\"") == true) {
                        // Only the number's hash is kept; kartTeklifEt compares it to skip
                        // re-offering this card.
                        durum(w).kartDoldurulan = ozet(n)
                        Gunluk.yaz("KASA kayıtlı kart cihaz doğrulamasıyla dolduruldu: $site (${k.ad})")
                    }
                    bitir()
                }
            }
        }
    }

    private fun teklifEt(w: WebView, site: String, hesap: String, parola: String) {
        // No offers until a vault lock exists.
        if (!Kasa.kilitVar()) return // kilit kurulmadan teklif yok
        // false selects the password "don't ask" list for this site.
        if (Kasa.sorma(false, site)) return
        // Kendi doldurduğumuz değer geri kaydedilmesin.
        if (durum(w).doldurulan == "$site\u0000${hesap.lowercase(Locale.ROOT)}\u0000${ozet(parola)}") return
        val mevcut = teklif
        // An identical pending offer is left as it is, so the strip does not flicker.
        if (mevcut != null && mevcut.site == site && mevcut.hesap == hesap && mevcut.parola == parola) return
        // The account is matched case-insensitively; an update offer keeps the stored spelling.
        val eski = Kasa.parolalar(site).find { it.site == site && it.hesap.equals(hesap, true) }
        // Nothing to offer when the same password is already saved for this account.
        if (eski != null && Kasa.ayniParola(eski, parola)) return // aynı parola zaten kayıtlı
        // guncelle is true when the account exists with another password. The new offer replaces
        // any pending password offer, even one from another tab.
        teklif = Teklif(WeakReference(w), site, eski?.hesap ?: hesap, parola, eski != null)
        teklifGoster()
    }

    // Gönderilen kart taslağı teklife döner.
    private fun kartTeklifEt(w: WebView, t: Taslak) {
        // Needs a vault lock and a site not on the card "don't ask" list.
        if (!Kasa.kilitVar() || Kasa.sorma(true, t.site)) return
        if (durum(w).kartDoldurulan == ozet(t.numara)) return // az önce kendi doldurduğumuz
        val mevcut = kartTeklif
        // The same number is already pending.
        if (mevcut?.numara == t.numara) return
        val k = Kasa.kartBul(t.numara)
        // Example: stored expiry 03/2027 and a submitted 03/2029 produce an update offer. With no
        // date and no holder typed, the card passes silently.
        if (k != null) {
            val tarihFarkli = t.ay > 0 && t.yil > 0 && (t.ay != k.ay || t.yil != k.yil)
            val sahipFarkli = t.sahip.isNotEmpty() && t.sahip != k.sahip
            if (!tarihFarkli && !sahipFarkli) return // yenilik yok; sessiz geçiş
        }
        // The typed holder wins; otherwise the stored holder is kept. guncelle carries the stored
        // card's id, so saving replaces it.
        kartTeklif = KartTeklif(
            WeakReference(w), t.site, t.numara,
            sahip = t.sahip.ifEmpty { k?.sahip ?: "" },
            ay = if (k != null && (t.ay <= 0 || t.yil <= 0)) k.ay else t.ay, // tarih gelmediyse kayıtlı kartın tarihi kalır
            yil = if (k != null && (t.ay <= 0 || t.yil <= 0)) k.yil else t.yil,
            guncelle = k?.kimlik,
        )
        teklifGoster()
    }

    /**
     * Expires offers older than 5 minutes or whose tab has left the panel, then shows only the
     * front tab's offer.
     */
    private fun teklifGoster() {
        val s = serit ?: return
        val c = s.context
        val simdi = System.currentTimeMillis()
        teklif?.let { t ->
            val sekmeOlmus = t.web.get() == null || !TarayiciPanel.icinde(t.web.get()!!)
            if (simdi - t.zaman > 5 * 60_000L || sekmeOlmus) teklif = null
        }
        kartTeklif?.let { t ->
            val sekmeOlmus = t.web.get() == null || !TarayiciPanel.icinde(t.web.get()!!)
            if (simdi - t.zaman > 5 * 60_000L || sekmeOlmus) kartTeklif = null
        }
        // Şerit yalnız öndeki sekmenin teklifini gösterir.
        val on = TarayiciPanel.ondeki()
        // Offers from background tabs stay pending and appear when their tab comes forward, unless
        // they have expired by then.
        val kt = kartTeklif?.takeIf { on != null && it.web.get() == on }
        val pt = teklif?.takeIf { on != null && it.web.get() == on }
        s.removeAllViews()
        // With nothing to show, the strip collapses to GONE.
        if (kt == null && pt == null) { s.visibility = View.GONE; return }
        // Kart teklifi önce gösterilir; parola teklifi beklemede kalır.
        val mesaj: String
        val guncelle: Boolean
        val kaydet: () -> Unit
        val hayir: () -> Unit
        val sorma: () -> Unit
        if (kt != null) {
            guncelle = kt.guncelle != null
            // The label uses the detected card type and the last four digits, so the full number
            // never appears.
            mesaj = (if (guncelle) L("Kayıtlı kartını ({kart}) güncelleyeyim mi?", "kart" to KasaMantik.kartAdi(KasaMantik.tur(kt.numara), kt.numara.takeLast(4)))
                else L("Bu kartı ({kart}) telefonun güvenli deposuna kaydedeyim mi?", "kart" to KasaMantik.kartAdi(KasaMantik.tur(kt.numara), kt.numara.takeLast(4))))
            // The offer is cleared and the strip redrawn before saving on a background thread; the
            // result of the save is not reported here.
            kaydet = {
                kartTeklif = null; teklifGoster()
                thread(name = "kasa") { Kasa.kartKaydet(kt.numara, kt.sahip, kt.ay, kt.yil, kt.guncelle) }
            }
            hayir = { kartTeklif = null; teklifGoster() }
            // true selects the card "don't ask" list.
            sorma = { Kasa.sormaEkle(true, kt.site); kartTeklif = null; teklifGoster() }
        } else {
            // Not null here: the function already returned when both offers were null.
            val t = pt!!
            guncelle = t.guncelle
            // The account is appended in parentheses only when it is known.
            val hesapParcasi = if (t.hesap.isEmpty()) "" else " (${t.hesap})"
            mesaj = (if (guncelle) L("{site} için kayıtlı parolayı güncelleyeyim mi?", "site" to t.site)
                else L("{site} için parolayı telefonun güvenli deposuna kaydedeyim mi?", "site" to t.site)) + hesapParcasi
            kaydet = {
                teklif = null; teklifGoster()
                thread(name = "kasa") { Kasa.parolaKaydet(t.site, t.hesap, t.parola) }
            }
            hayir = { teklif = null; teklifGoster() }
            sorma = { Kasa.sormaEkle(false, t.site); teklif = null; teklifGoster() }
        }
        // bg is also the primary button's text colour, which gives contrast against its ink(255)
        // fill.
        val bg = if (koyu) Color.BLACK else Color.WHITE
        s.setBackgroundColor(bg)
        s.setPadding(dp(c, 16), dp(c, 10), dp(c, 12), dp(c, 10))
        // A 1dp divider line, 10dp above the message.
        s.addView(View(c).apply { setBackgroundColor(ink(if (koyu) 31 else 26)) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1)).apply { bottomMargin = dp(c, 10) })
        s.addView(TextView(c).apply { text = mesaj; textSize = 14f; setTextColor(ink(255)) })
        s.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END; setPadding(0, dp(c, 8), 0, 0)
            // Builds a pill button: the primary one is filled with ink, the others only outlined.
            fun dugme(s: String, birincil: Boolean, f: () -> Unit) = TextView(c).apply {
                text = s; textSize = 13f; gravity = Gravity.CENTER
                minHeight = dp(c, 40); maxLines = 1; setPadding(dp(c, 14), 0, dp(c, 14), 0)
                setTextColor(if (birincil) bg else ink(200))
                background = GradientDrawable().apply {
                    // A 999dp radius rounds the ends fully at any height.
                    cornerRadius = dp(c, 999).toFloat()
                    if (birincil) setColor(ink(255)) else setStroke(dp(c, 1), ink(if (koyu) 61 else 51))
                }
                isClickable = true; isFocusable = true
                setOnClickListener { f() }
            }
            // A lambda, so each button gets its own LayoutParams with a 6dp start margin.
            val lp = { LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = dp(c, 6) } }
            // With Gravity.END the row is right-aligned and the Save/Update button ends up
            // rightmost.
            addView(dugme(L("Bu sitede sorma"), false, sorma), lp())
            addView(dugme(L("Şimdi değil"), false, hayir), lp())
            addView(dugme(if (guncelle) L("Güncelle") else L("Kaydet"), true, kaydet), lp())
        })
        // Shown only after all children exist, so a half-built strip never appears.
        s.visibility = View.VISIBLE
    }

    // ── Betikler ──────────────────────────────────────────────────────────

    // Parola kutularının ortak tanımları; izleme ve doldurma betikleri bunu paylaşır.
    // Betiğe geçen dizeler JSONObject.quote ile tırnaklanır.
    private val PAROLA_ORTAK_JS = """
const gorunurP = e => { const r = e.getBoundingClientRect(); if (r.width < 2 || r.height < 2) return false;
  const s = getComputedStyle(e); return s.visibility !== 'hidden' && s.display !== 'none'; };
const KULLANICI_RE = /user|mail|login|kullan|hesap|account|e-?posta|uid|kimlik|giris/i;
const kullaniciMi = e => !!e && e.tagName === 'INPUT' && /^(text|email|tel|)$/i.test(e.getAttribute('type') || '') &&
  (/username|email/i.test(e.autocomplete || '') || (e.getAttribute('type') || '').toLowerCase() === 'email' ||
   KULLANICI_RE.test([e.name, e.id, e.getAttribute('aria-label'), e.placeholder].join(' ')));
// Kartın güvenlik kodu (CVC) çoğu zaman parola türünde kutudur: parola sayılmaz (kart.swift).
const kartKodu = e => /cc-(csc|number)/i.test(e.autocomplete || '') ||
  /cvc|cvv|csc|cvn|g[uü]venlik.?kod|security.?code|card.?code/i.test([e.name, e.id, e.getAttribute('aria-label'), e.placeholder].join(' '));
const parolalar = () => [...document.querySelectorAll('input[type=password]')].filter(e => gorunurP(e) && !kartKodu(e));
// Parola kutusunun kullanıcı adı kutusu: aynı formda ondan önceki son kullanıcı adı kutusu; parola yoksa ilk görünen.
const kullaniciAlani = p => {
  const ls = [...document.querySelectorAll('input')].filter(e => gorunurP(e) && kullaniciMi(e));
  if (p) {
    const once = ls.filter(e => (!p.form || e.form === p.form) && (e.compareDocumentPosition(p) & Node.DOCUMENT_POSITION_FOLLOWING));
    if (once.length) return once[once.length - 1];
    return null;
  }
  return ls.find(e => /username/i.test(e.autocomplete || '')) || ls[0] || null;
};
"""

    // Parola doldurma gövdesi: konak sınanır; parola null ise yalnız kutular yoklanır.
    private val PAROLA_DOLDUR_GOVDE = """
if (location.hostname.toLowerCase() !== site) return { hata: 'adres' };
const ps = parolalar().filter(e => !e.disabled && !e.readOnly);
const p = ps.find(e => /current-password/i.test(e.autocomplete || '')) || ps[0] || null;
const k = kullaniciAlani(p);
if (parola === null) return { parola: !!p, kullanici: !!k, deger: k ? String(k.value || '') : '' };
const yaz = (e, v) => {
  try { e.focus(); } catch (x) {}
  Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(e, v);
  e.dispatchEvent(new Event('input', { bubbles: true, composed: true }));
  e.dispatchEvent(new Event('change', { bubbles: true }));
};
let ku = false, pa = false;
if (k && kullanici) { if (k.value !== kullanici) yaz(k, kullanici); ku = true; }
if (p && parola) { yaz(p, parola); pa = true; }
return { tamam: true, kullanici: ku, parola: pa };
"""

    // Kart alanlarının görünürlüğü, türü ve Luhn denetimi.
    private val KART_ORTAK_JS = """
const gorunurK = e => { const r = e.getBoundingClientRect(); if (r.width < 2 || r.height < 2) return false;
  const s = getComputedStyle(e); return s.visibility !== 'hidden' && s.display !== 'none' && parseFloat(s.opacity || '1') > 0.05; };
const luhnK = v => { if (!/^\d{12,19}$/.test(v)) return false; let t = 0;
  for (let i = 0; i < v.length; i++) { let d = +v[v.length - 1 - i]; if (i % 2) { d *= 2; if (d > 9) d -= 9; } t += d; }
  return t % 10 === 0; };
const NUMARA_RE = /card.?num|cc.?num|cardnumber|kart.?(no|num)|kredi.?kart|banka.?kart|numero.?(de.?)?(la.?)?tarjeta|kartennummer|num[eé]ro.?(de.?)?(la.?)?carte|\bpan\b/i;
const CSC_RE = /cvc|cvv|csc|cvn|\bcid\b|g[uü]venlik.?kod|security.?code|card.?code|kart.?kod|pr[uü]fnummer|cryptogram/i;
const AD_RE = /card.?holder|holder.?name|name.?on.?card|cc.?name|kart.?(sahib|[uü]zerindeki)|titular|karteninhaber|titulaire/i;
const SKT_RE = /expir|\bexp\b|exp.?(date|month|year)|son.?kul|\bskt\b|ge[cç]erlilik|valid|ablauf|caducidad|mm.?\/.?y/i;
const AY_RE = /month|\bmm\b|\bay\b|monat|\bmes\b|mois/i, YIL_RE = /year|\byy|y[iı]l|jahr|a[nñ]o|ann[eé]e/i;
const etiketK = e => { let s = [e.name, e.id, e.getAttribute('aria-label'), e.getAttribute('placeholder'), e.getAttribute('data-testid')].join(' ');
  try { if (e.labels) for (const l of e.labels) s += ' ' + (l.innerText || l.textContent || ''); } catch (x) {}
  return s; };
// Kutunun kart alanı türü: numara | csc | ad | skt (AA/YY tek kutu) | ay | yil | ''.
const kartTuru = e => {
  if (!e || (e.tagName !== 'INPUT' && e.tagName !== 'SELECT')) return '';
  if (e.tagName === 'INPUT' && !/^(text|tel|number|password|)$/i.test(e.getAttribute('type') || '')) return '';
  const ac = (e.getAttribute('autocomplete') || '').toLowerCase();
  if (/\bcc-number\b/.test(ac)) return 'numara';
  if (/\bcc-csc\b/.test(ac)) return 'csc';
  if (/\bcc-(name|given-name)\b/.test(ac)) return 'ad';
  if (/\bcc-exp-month\b/.test(ac)) return 'ay';
  if (/\bcc-exp-year\b/.test(ac)) return 'yil';
  if (/\bcc-exp\b/.test(ac)) return 'skt';
  const s = etiketK(e);
  if (CSC_RE.test(s)) return 'csc';
  if (NUMARA_RE.test(s)) return 'numara';
  if (AD_RE.test(s)) return 'ad';
  if (SKT_RE.test(s)) {
    const a = AY_RE.test(s), y = YIL_RE.test(s);
    return a && !y ? 'ay' : y && !a ? 'yil' : 'skt';
  }
  return '';
};
const koklerK = () => { const ls = [document];
  for (let i = 0; i < ls.length && ls.length < 200; i++) for (const e of ls[i].querySelectorAll('*')) if (e.shadowRoot) ls.push(e.shadowRoot);
  return ls; };
const kartAlanlari = () => { const r = [];
  for (const k of koklerK()) for (const e of k.querySelectorAll('input,select')) { const t = kartTuru(e); if (t && gorunurK(e)) r.push([e, t]); }
  return r; };
const boyutK = () => innerWidth >= 40 && innerHeight >= 12;
"""

    // Kart doldurma gövdesi: köken sınanır; kart null ise yalnız alanlar sayılır. SELECT'te
    // değer ya da metin eşleşir, SKT tek kutusuna ay ve yıl birlikte yazılır.
    private val KART_DOLDUR_GOVDE = """
if (location.origin !== kok) return { hata: 'adres' };
const ls = kartAlanlari().filter(([e]) => !e.disabled && !e.readOnly);
const say = {}; for (const [, t] of ls) say[t] = (say[t] || 0) + 1;
if (kart === null) return { alanlar: say, boyut: boyutK() };
const yaz = (e, v) => {
  try { e.focus(); } catch (x) {}
  if (e.tagName === 'SELECT') {
    const n = x => String(x).replace(/^0+/, '');
    const o = [...e.options].find(o => n(o.value) === n(v) || n(o.text.trim()) === n(v)) ||
              [...e.options].find(o => new RegExp('^0?' + n(v) + '\\b').test(o.text.trim()));
    if (!o) return false;
    Object.getOwnPropertyDescriptor(HTMLSelectElement.prototype, 'value').set.call(e, o.value);
  } else Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(e, v);
  e.dispatchEvent(new Event('input', { bubbles: true, composed: true }));
  e.dispatchEvent(new Event('change', { bubbles: true }));
  return true;
};
const ay2 = ('0' + kart.ay).slice(-2), yil4 = String(kart.yil), yil2 = yil4.slice(-2);
const ipucu = e => (e.getAttribute('placeholder') || '') + ' ' + (e.getAttribute('aria-label') || '');
const dolan = [];
const numaralar = ls.filter(x => x[1] === 'numara').map(x => x[0]);
// Dört kutuya bölünmüş numara (eski banka sayfaları): her kutuya sırayla kendi uzunluğu kadar.
if (kart.numara && numaralar.length >= 3 && numaralar.every(e => e.maxLength >= 3 && e.maxLength <= 6)) {
  let i = 0; for (const e of numaralar) { yaz(e, kart.numara.slice(i, i + e.maxLength)); i += e.maxLength; }
  dolan.push('numara');
} else if (kart.numara && numaralar.length) { if (yaz(numaralar[0], kart.numara)) dolan.push('numara'); }
const ilk = t => { const x = ls.find(y => y[1] === t); return x ? x[0] : null; };
let e;
if (kart.sahip && (e = ilk('ad')) && yaz(e, kart.sahip)) dolan.push('ad');
if (kart.ay > 0 && kart.yil > 0) {
  if ((e = ilk('skt'))) {
    const p = ipucu(e), ml = e.maxLength;
    const dort = /yyyy|aaaa|jjjj/i.test(p) || (ml >= 7 && ml <= 9);
    const ayrac = ml === 4 ? '' : / \/ /.test(p) ? ' / ' : '/';
    if (yaz(e, ay2 + ayrac + (dort ? yil4 : yil2))) dolan.push('skt');
  }
  if ((e = ilk('ay')) && yaz(e, ay2)) dolan.push('ay');
  if ((e = ilk('yil'))) {
    const iki = e.tagName === 'INPUT' && (e.maxLength === 2 || (/\byy\b|\baa\b/i.test(ipucu(e)) && !/yyyy|aaaa/i.test(ipucu(e))));
    let ok = yaz(e, iki ? yil2 : yil4);
    if (!ok && e.tagName === 'SELECT') ok = yaz(e, yil2);
    if (ok) dolan.push('yil');
  }
}
return { tamam: true, dolan, csc: !!ilk('csc') };
"""

    // Sayfa dinleyicileri: gönderim, kullanıcı adı ve kart değerleri, giriş kutusunun odağı.
    // Sayfa başına bir kez kurulur.
    private val IZLE_JS = """(() => {
if (window.__atlasKasaIzle) return; window.__atlasKasaIzle = 1;
const K = window.__atlasKasa; if (!K || !K.ileti) return;
""" + PAROLA_ORTAK_JS + KART_ORTAK_JS + """
const yolla = m => { try { K.ileti(JSON.stringify(m)); } catch (x) {} };
let sonYollanan = '';
const yakala = () => {
  const p = parolalar().find(x => x.value);
  if (!p) return;
  const k = kullaniciAlani(p);
  let kv = k && k.value ? k.value : '';
  if (!kv) { const g = document.querySelector('input[autocomplete~=username]'); if (g && g.value) kv = g.value; }
  const a = kv + '\u0000' + p.value;
  if (a === sonYollanan) return;
  sonYollanan = a;
  yolla({ olay: 'gonderim', kullanici: kv, parola: p.value });
};
const deger = e => { const t = kartTuru(e); if (!t || t === 'csc') return;
  let v = String(e.value || '').trim();
  if (t === 'numara') { v = v.replace(/[\s-]/g, ''); if (!luhnK(v)) return; }
  if (!v || v.length > 100) return;
  yolla({ olay: 'deger', tur: t, deger: v }); };
const kartGonder = () => { for (const [e] of kartAlanlari()) deger(e); yolla({ olay: 'gonder' }); };
document.addEventListener('submit', () => { yakala(); kartGonder(); }, true);
document.addEventListener('click', e => {
  const t = e.target; if (!t || !t.closest) return;
  if (t.closest('button,input[type=submit],input[type=image],[role=button],a')) yakala();
  if (t.closest('button,input[type=submit],input[type=image],[role=button]')) kartGonder();
}, true);
document.addEventListener('keydown', e => { if (e.key === 'Enter' && e.target && e.target.tagName === 'INPUT') { yakala(); kartGonder(); } }, true);
document.addEventListener('change', e => { const t = e.target; if (kullaniciMi(t) && t.value) yolla({ olay: 'kullanici', deger: t.value }); deger(t); }, true);
document.addEventListener('focusout', e => deger(e.target), true);
const girisKutusu = e => !!e && e.tagName === 'INPUT' && !e.disabled && !e.readOnly && gorunurP(e) &&
  ((e.getAttribute('type') || '').toLowerCase() === 'password' ? !kartKodu(e) : kullaniciMi(e));
const kartKutusu = e => !!e && e.tagName === 'INPUT' && !e.disabled && !e.readOnly && gorunurK(e) && kartTuru(e) === 'numara';
let hedef = null, tur = '', kare = 0, sekmeTusu = 0;
const bitti = () => { if (hedef) { hedef = null; yolla({ olay: 'odak-bitti' }); } };
const olc = () => { kare = 0; if (!hedef) return;
  if (!hedef.isConnected || !gorunurP(hedef)) { bitti(); return; }
  const r = hedef.getBoundingClientRect(), v = window.visualViewport;
  yolla({ olay: 'odak', tur, x: r.left - (v ? v.offsetLeft : 0), y: r.top - (v ? v.offsetTop : 0), w: r.width, h: r.height,
          vw: v ? v.width : innerWidth }); };
const sonra = () => { if (hedef && !kare) kare = requestAnimationFrame(olc); };
const dokun = e => { if (!e.isTrusted) return;
  const t = (e.composedPath && e.composedPath()[0]) || e.target;
  if (girisKutusu(t)) { hedef = t; tur = 'parola'; olc(); }
  else if (kartKutusu(t)) { hedef = t; tur = 'kart'; olc(); }
  else bitti(); };
document.addEventListener('click', dokun, true);
document.addEventListener('focusin', e => { if (e.isTrusted && Date.now() - sekmeTusu < 800) dokun(e); }, true);
document.addEventListener('keydown', e => { if (!e.isTrusted || e.key === 'Shift') return; if (e.key === 'Tab') sekmeTusu = Date.now(); bitti(); }, true);
document.addEventListener('input', e => { if (e.isTrusted) bitti(); }, true);
addEventListener('scroll', sonra, true);
addEventListener('resize', sonra);
if (window.visualViewport) { visualViewport.addEventListener('resize', sonra); visualViewport.addEventListener('scroll', sonra); }
})();
"""
}
