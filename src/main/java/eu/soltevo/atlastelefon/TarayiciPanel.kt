/*
 * The in-app browser: a panel over the Atlas page that holds tabs, each its own WebView. The page
 * opens a tab with AtlasTelefon.tarayici, which calls ac. MainActivity attaches the panel with tak
 * after the shell, detaches it with cikar, and gives it the back key first (geriTusu). The panel
 * is a body (a vertical LinearLayout): a top bar with the front tab's title and a close button,
 * then the scene, a FrameLayout with the tabs' WebViews. TarayiciKasa puts its suggestion box on
 * the scene and its save strip at the bottom of the body. The last tab in the list is the front
 * one and the only one shown; the body hides while no tab is open. Each tab is wired to
 * TarayiciKasa: webKur before its first load, sayfaBasladi and sayfaYuklendi from its client,
 * ondekiDegisti when the front tab changes, webGitti when it closes. Tabs outlive a detached
 * panel: their context is a MutableContextWrapper moved between the activity and the application,
 * as Kabuk does with its view. All state changes on the main thread; ac posts there through ana.
 */
package eu.soltevo.atlastelefon

import android.annotation.SuppressLint
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import eu.soltevo.atlastelefon.Ui.dp
import java.util.Locale
import org.json.JSONObject

// Uygulama içi tarayıcı: Atlas sayfasının üstünde sekmeler; listenin sonuncusu öndeki sekmedir.
object TarayiciPanel {

    /** KopruJS calls ac on a WebView background thread; the tab is built here on the main one. */
    private val ana = Handler(Looper.getMainLooper())
    private val sekmeler = ArrayList<WebView>()
    /** Null while the panel is detached; then ac refuses, since there is no screen to show on. */
    private var govde: LinearLayout? = null
    private var sahne: FrameLayout? = null
    private var baslik: TextView? = null

    // Sekmeleri taşıyan istemci: sayfa olayları Kasa kancasına, başlık üst çubuğa.
    private object Istemci : WebViewClient() {
        override fun onPageStarted(w: WebView, url: String?, simge: Bitmap?) { TarayiciKasa.sayfaBasladi(w); goster() }
        override fun onPageFinished(w: WebView, url: String?) { TarayiciKasa.sayfaYuklendi(w); goster() }
    }

    /** Paneli kabuktan sonra köke takar; açık sekmeler yeni sahneye taşınır. */
    fun tak(kok: FrameLayout) {
        val c = kok.context
        val koyu = (c as? MainActivity)?.koyu() == true
        val yazi = if (koyu) Color.WHITE else Color.BLACK
        (govde?.parent as? ViewGroup)?.removeView(govde)
        val b = TextView(c).apply { textSize = 15f; setTextColor(yazi); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val kapat = TextView(c).apply {
            text = L("Kapat"); textSize = 14f; setTextColor(yazi); setPadding(dp(c, 12), dp(c, 12), dp(c, 4), dp(c, 12))
            setOnClickListener { ondeki()?.let { kapat(it) } }
        }
        val ust = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(c, 16), 0, dp(c, 12), 0)
            addView(b, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); addView(kapat)
        }
        val s = FrameLayout(c)
        // Clickable, so touches on the bar do not reach the Atlas page underneath.
        val g = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; isClickable = true
            setBackgroundColor(if (koyu) Color.BLACK else Color.WHITE)
            addView(ust, MATCH_PARENT, WRAP_CONTENT); addView(s, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        for (w in sekmeler) {
            (w.parent as? ViewGroup)?.removeView(w)
            (w.context as? MutableContextWrapper)?.baseContext = c
            s.addView(w, MATCH_PARENT, MATCH_PARENT)
        }
        kok.addView(g, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        govde = g; sahne = s; baslik = b
        TarayiciKasa.tak(c, s, g, koyu)
        goster()
    }

    /** Paneli ekrandan çıkarır; sekmeler uygulama bağlamıyla yaşamayı sürdürür. */
    fun cikar() {
        for (w in sekmeler) {
            (w.parent as? ViewGroup)?.removeView(w)
            (w.context as? MutableContextWrapper)?.let { it.baseContext = it.applicationContext }
        }
        (govde?.parent as? ViewGroup)?.removeView(govde)
        govde = null; sahne = null; baslik = null
        TarayiciKasa.cikar()
    }

    /** {"url": "https://…"} adresini öne yeni bir sekmede açar; yalnız http ve https. */
    fun ac(json: String) { ana.post { sekmeAc(json) } }

    @SuppressLint("SetJavaScriptEnabled")
    private fun sekmeAc(json: String) {
        val url = try { JSONObject(json).optString("url").trim() } catch (e: Exception) { "" }
        val sema = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
        // Only the scheme is logged, so a refused script or path does not reach the log.
        if (sema != "http" && sema != "https") { Gunluk.yaz("TARAYICI açılmadı: yalnız http/https (${sema ?: "adres yok"})"); return }
        val s = sahne ?: run { Gunluk.yaz("TARAYICI açılmadı: panel ekranda değil"); return }
        val w = WebView(MutableContextWrapper(s.context))
        with(w.settings) { javaScriptEnabled = true; domStorageEnabled = true }
        w.webViewClient = Istemci
        TarayiciKasa.webKur(w)
        s.addView(w, MATCH_PARENT, MATCH_PARENT)
        sekmeler.add(w)
        w.loadUrl(url)
        Gunluk.yaz("TARAYICI sekme açıldı: ${Uri.parse(url).host} (${sekmeler.size} sekme)")
        goster(); TarayiciKasa.ondekiDegisti()
    }

    fun ondeki(): WebView? = sekmeler.lastOrNull()

    fun icinde(w: WebView): Boolean = sekmeler.any { it === w }

    /** Geri tuşu: öndeki sekme geri gider ya da kapanır; sekme yoksa false. */
    fun geriTusu(): Boolean {
        val w = ondeki() ?: return false
        if (w.canGoBack()) w.goBack() else kapat(w)
        return true
    }

    // Sekmeyi kapatır; sıradaki öne gelir, sonuncuyla panel gizlenir.
    private fun kapat(w: WebView) {
        // Removed from the list first, so webGitti drops any offer of this tab.
        sekmeler.remove(w)
        TarayiciKasa.webGitti(w)
        (w.parent as? ViewGroup)?.removeView(w)
        w.destroy()
        Gunluk.yaz("TARAYICI sekme kapandı (${sekmeler.size} sekme kaldı)")
        goster(); TarayiciKasa.ondekiDegisti()
    }

    /** Yalnız öndeki sekme görünür, gövde sekme varken; başlık öndeki sekmenin adı ya da adresi. */
    private fun goster() {
        val on = ondeki()
        for (w in sekmeler) w.visibility = if (w === on) View.VISIBLE else View.GONE
        govde?.visibility = if (on == null) View.GONE else View.VISIBLE
        baslik?.text = on?.let { it.title?.ifEmpty { null } ?: it.url } ?: ""
    }
}
