/*
 * Turns a pairing link into a Davet, trades its code for a device key, and then uses that key for
 * settings and bridge-number requests. coz parses and checks the link. eslestir picks either the
 * embedded-network route or the backup address, posts the code through istek, and on success
 * stores the route and key in Ayarlar before setting the WebView cookie. ayariTazele,
 * kopruNumarasi and cerezKur each return early unless Ayarlar reports eslesmis, so they depend on
 * an earlier successful eslestir. Every network call goes through istek, which returns the status
 * and body rather than throwing on HTTP error codes.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Atlas'la eşleşme, ayar ve köprü. Eşleşme koduyla cihaz anahtarı alır;
 * WebView çerezine ekler; ayarı çeker (eski numarayı siler); köprü
 * numarasını sorar.
 */
object Eslesme {

    // Davet bağlantısının şeması ve host'u.
    private const val SCH = "a" + "tla" + "stelefon"
    private const val HOST = "esle" + "stir"

    /** Çözülmüş davet; `sunucu` ya da `ag` bilgilerinden en az biri vardır. */
    data class Davet(val sunucu: String?, val kod: String, val ag: Ag?)
    data class Ag(val kontrol: String, val anahtar: String, val hedef: String)

    /** QR/pano link'ini çözer. Şema yoksa/uymuyorsa null. */
    fun coz(metin: String?): Davet? {
        metin ?: return null
        val uri = runCatching { Uri.parse(metin.trim()) }.getOrNull() ?: return null
        if (uri.scheme != SCH || uri.host != HOST) return null
        val kod = uri.getQueryParameter("k")?.trim() ?: return null
        /**
         * Codes shorter than eight characters are rejected, so k=abc1234 (seven characters) gives
         * null.
         */
        if (kod.length < 8) return null
        // Yedek bilgisayar adresi: yalnızca host'u olan http(s) adresi kabul edilir.
        val sunucu = uri.getQueryParameter("u")?.trim()?.trimEnd('/')
            ?.takeIf { runCatching { Uri.parse(it) }.getOrNull()
                ?.let { u -> (u.scheme == "https" || u.scheme == "http") && !u.host.isNullOrEmpty() } == true }
        // Gömülü ağ bilgisi: kontrol adresi, anahtar ve hedef adres.
        val ag = uri.getQueryParameter("g")?.trim().orEmpty()
        val anahtar = uri.getQueryParameter("a")?.trim().orEmpty()
        val hedef = uri.getQueryParameter("h")?.trim().orEmpty()
        /**
         * Embedded network info is kept only if g is https, a has at least eight characters, and h
         * contains only hex digits, colons and dots. A missing parameter becomes an empty string
         * and fails these checks.
         */
        val gom = if (Uri.parse(ag)?.scheme == "https" && anahtar.length >= 8 &&
            hedef.matches(Regex("[0-9a-fA-F:.]+"))) Ag(ag, anahtar, hedef) else null
        /**
         * A link must carry at least one usable route; otherwise eslestir would have no address to
         * post to.
         */
        if (sunucu == null && gom == null) return null
        return Davet(sunucu, kod, gom)
    }

    /** Pairing kodunu cihaz anahtarına çevirir. Hata mesajı döner, başarıda null. */
    fun eslestir(ctx: Context, d: Davet): String? {
        val ad = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Gömülü ağ bilgisi varsa önce o kurulur; kurulamazsa yedek adrese düşülür.
        // Yedek adres de yoksa hata döner.
        var adres: String? = null
        // When baglan returns null, requests go to loopback on the port that vekil gives for the
        // target. Any other result leaves adres null, so the backup address is used, or an error
        // is returned if there is none.
        if (d.ag != null) {
            AgIstemci.sifirla(ctx)
            val h = AgIstemci.baglan(ctx, d.ag.kontrol, d.ag.anahtar, 45_000L)
            if (h == null) {
                adres = "http://127.0.0.1:" + AgIstemci.vekil(ctx, d.ag.hedef)
            } else if (d.sunucu == null) {
                return L("Atlas'a ulaşılamadı. İnternet bağlantını kontrol et.")
            }
        }
        // yol is fixed before adres falls back, so it records the chosen route. It later decides
        // which Ayarlar fields are filled and which error text is shown.
        val yol = if (adres != null) "gömülü ağ" else "Tailscale"
        if (adres == null) adres = d.sunucu
        return try {
            val (kod, govde) = istek(
                "$adres/api/telefon/eslestir", null,
                JSONObject().put("k", d.kod).put("ad", ad).toString()
            )
            // Only a 200 body is parsed; an error status, such as a 403 with an empty body, is
            // judged by its code alone.
            val j = if (kod == 200) JSONObject(govde) else JSONObject()
            val token = j.optString("token")
            // Success needs both a 200 status and a non-empty token; a 200 without a token goes to
            // the generic status message. A 200 body that is not JSON makes JSONObject throw and
            // ends up in the catch.
            if (kod == 200 && token.isNotEmpty()) {
                Ayarlar(ctx).also {
                    it.sunucu = d.sunucu.orEmpty()
                    // The !! is reached only on the embedded route, which is taken only when d.ag
                    // is non-null.
                    it.agKontrol = if (yol == "gömülü ağ") d.ag!!.kontrol else ""
                    it.agHedef = if (yol == "gömülü ağ") d.ag!!.hedef else ""
                    it.cihazAnahtari = token
                }
                // Ayarlar is written first because cerezKur reads eslesmis and cihazAnahtari from
                // it.
                ayariUygula(ctx, j)
                cerezKur(ctx, adres!!)
                Gunluk.yaz("EŞLEŞME tamam ($yol) cihaz=$ad")
                null
            } else if (kod == 403)
                L("Kod geçersiz ya da süresi dolmuş.")
            else
                L("Atlas {kod} döndü.", "kod" to kod)
        } catch (e: Exception) {
            Gunluk.yaz("EŞLEŞME hatası ($yol): ${e.javaClass.simpleName}: ${e.message}")
            if (yol == "Tailscale")
                L("Atlas'a ulaşılamadı. Telefonda Tailscale açık mı?")
            else
                L("Atlas'a ulaşılamadı. Bilgisayarındaki Atlas açık mı?")
        }
    }

    /**
     * Ayarı Atlas'tan çeker; 200 gelirse uygular. HTTP kodunu döner;
     * eşleşmemişse ya da istek başarısızsa -1.
     */
    fun ayariTazele(ctx: Context, adres: String): Int {
        val ayar = Ayarlar(ctx)
        // An unpaired device returns -1 without any network call, the same value as a failed
        // request. Real HTTP codes such as 401 are still passed through for the caller.
        if (!ayar.eslesmis) return -1
        return try {
            val (kod, govde) = istek(
                "$adres/api/telefon/ayar", ayar.cihazAnahtari, null
            )
            // The body is parsed only on 200; any other code is returned unchanged with no
            // settings applied.
            if (kod == 200) ayariUygula(ctx, JSONObject(govde))
            kod
        } catch (e: Exception) {
            Gunluk.yaz("AYAR alınamadı: ${e.javaClass.simpleName}: ${e.message}")
            -1
        }
    }

    // Gelen ayarın içeriği kullanılmaz; yalnızca eski numara silinir.
    private fun ayariUygula(ctx: Context, j: JSONObject) {
        Ayarlar(ctx).eskiNumarayiSil()
    }

    /** Köprü numarasını sorar: (numara, null) ya da (null, hata). */
    fun kopruNumarasi(ctx: Context, adres: String): Pair<String?, String?> {
        val ayar = Ayarlar(ctx)
        if (!ayar.eslesmis || adres.isEmpty()) return null to L("Atlas'a bağlı değil.")
        return try {
            val (kod, govde) = istek(
                "$adres/api/telefon/kopru", ayar.cihazAnahtari, null
            )
            // A 200 with a missing or empty numara gives an empty no, which falls into the generic
            // error branch with code 200.
            val no = if (kod == 200) JSONObject(govde).optString("numara") else ""
            if (no.isNotEmpty()) no to null
            else if (kod == 404) null to L("Atlas hattı henüz kurulmamış.")
            else { Gunluk.yaz("KÖPRÜ numarası alınamadı: HTTP $kod")
                null to L("Atlas hattına ulaşılamadı ({kod}).", "kod" to kod) }
        } catch (e: Exception) {
            Gunluk.yaz("KÖPRÜ numarası alınamadı: ${e.javaClass.simpleName}")
            null to L("Atlas'a ulaşılamadı.")
        }
    }

    /**
     * Cihaz anahtarını çerez olarak verilen adrese kurar — böylece Atlas'ı
     * WebView'da açınca kod sormaz. HttpOnly ile kurulur: JS okuyamaz.
     * HTTPS adreste Secure da eklenir.
     */
    fun cerezKur(ctx: Context, adres: String) {
        val ayar = Ayarlar(ctx)
        if (!ayar.eslesmis) return
        // Secure is added only for https addresses, so an http loopback address still receives the
        // cookie.
        val guvenli = adres.startsWith("https://")
        val cm = CookieManager.getInstance().apply { setAcceptCookie(true) }
        cm.setCookie(
            adres,
            "atlas_cihaz=${ayar.cihazAnahtari}; Path=/; Max-Age=315360000; HttpOnly; SameSite=Strict" +
                if (guvenli) "; Secure" else ""
        )
        cm.flush()
    }

    fun cerezSil() {
        // Clears every cookie in the app's WebView store, not only atlas_cihaz; the null callback
        // means no completion notice.
        CookieManager.getInstance().apply {
            removeAllCookies(null); flush()
        }
    }

    @Throws(IOException::class)
    fun istek(adres: String, anahtar: String?, json: String?): Pair<Int, String> {
        val c = URL(adres).openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds: 10 s to connect and 15 s to read.
        c.connectTimeout = 10_000; c.readTimeout = 15_000
        c.setRequestProperty("Accept", "application/json")
        if (anahtar != null) c.setRequestProperty("Authorization", "Bearer $anahtar")
        if (json != null) {
            // Only calls that carry a body become POST; the rest use the default GET.
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // toByteArray encodes as UTF-8 by default, which matches the charset in the header.
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        val kod = c.responseCode
        // A 2xx body is read from inputStream and any other from errorStream. errorStream can be
        // null, which gives an empty string.
        val govde = (if (kod in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        c.disconnect()
        return kod to govde
    }
}
