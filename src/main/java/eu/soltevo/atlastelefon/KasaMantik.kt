package eu.soltevo.atlastelefon

/**
 * Kasanın ağ ve depolama bağımlılığı olmayan saf mantığı: ana alan (e-TLD+1) eşleşmesi,
 * kart markası (tür), Luhn sağlaması, son kullanma tarihi dönüşümü ve şifre CSV içe aktarma
 * çözümlemesi.
 */
object KasaMantik {

    /** Üst etki alanı gibi davranan genel ikinci düzey etiketler. */
    private val genelIkinci = setOf(
        "co", "com", "net", "org", "gov", "edu",
        "ac", "or", "ne", "go", "gob", "gouv", "mil", "int", "nom", "ltd", "plc", "sch", "med", "info", "biz", "gen", "web", "firm", "tm", "nic", "res", "ind",
        "gv", "ed", "lg", "gr", "nhs", "police", "mod", "me", "k12", "bel", "av", "pol", "tsk", "dr", "bbs", "tv", "tel", "kep",
        "art", "adv", "eng", "jus", "tec", "asso", "presse", "ngo", "name", "coop", "aero", "mus", "museum", "asn", "id", "conf", "ltda",
        "blog", "inf", "rec", "arts", "pro"
    )

    /** Paylaşımlı barındırma son-ekleri; bunların altındaki her etiket ayrı bir site sayılır. */
    private val paylasimli = setOf(
        "github.io", "githubusercontent.com", "gitlab.io", "herokuapp.com", "herokussl.com",
        "blogspot.com", "appspot.com", "web.app", "firebaseapp.com", "vercel.app", "now.sh",
        "netlify.app", "netlify.com", "pages.dev", "workers.dev", "azurewebsites.net",
        "cloudapp.net", "azurestaticapps.net", "cloudfront.net", "amazonaws.com",
        "s3.amazonaws.com", "elasticbeanstalk.com", "onrender.com",
        "glitch.me", "repl.co", "replit.app", "replit.dev", "ngrok.io", "ngrok.app",
        "ngrok-free.app", "ngrok.dev", "trycloudflare.com", "ts.net", "deno.dev", "surge.sh",
        "readthedocs.io", "wordpress.com", "wixsite.com", "tumblr.com", "myshopify.com",
        "squarespace.com", "sharepoint.com",
        // Dinamik DNS
        "duckdns.org", "no-ip.org", "dyndns.org", "hopto.org",
        "freeddns.org", "gb.net", "uk.net", "se.net", "hu.net",
        "web.za", "eu.org"
    )

    fun wwwsuz(h: String) = if (h.startsWith("www.")) h.drop(4) else h

    /** Ana (e-TLD+1) alan adı; IP'lerde, yerel adlarda, geçersiz ya da yalnız üst alan olan
     *  adlarda null. */
    fun anaAlan(host: String): String? {
        val h = host.lowercase().trim('.')
        if (h.isEmpty() || h.contains(':')) return null              // IPv6 / geçersiz
        if (h.all { it.isDigit() || it == '.' }) return null         // IPv4
        val p = h.split('.')
        if (p.size < 2 || p.any { it.isEmpty() }) return null
        if (!p.last().all { it.isLetterOrDigit() || it == '-' }) return null
        if (p.last() in setOf("localhost", "local", "internal")) return null
        // En uzun paylaşımlı barındırma son-eki (≤3), sonra genel ikinci → eTLD uzunluğu.
        var ek = 1
        for (n in minOf(3, p.size) downTo 2) {
            if (p.takeLast(n).joinToString(".") in paylasimli) { ek = n; break }
        }
        if (ek == 1 && p.last().length == 2 && p[p.size - 2] in genelIkinci) ek = 2
        if (p.size <= ek) return null         // etiketsiz üst etki alanı → kendisi eTLD
        return p.takeLast(ek + 1).joinToString(".")
    }

    /**
     * Kaydın mevcut sayfaya yakınlık derecesi (öncelik). null → uygun değil.
     *   0 — birebir eşleşme
     *   1 — sayfa, kaydın bir alt alan adı (kayıt example.io iken sayfa docs.example.io)
     *   2 — aynı ana alan adında başka bir düğüm
     */
    fun yakinlik(kayit: String, sayfa: String): Int? {
        val k = wwwsuz(kayit.lowercase().trim('.'))
        val s = wwwsuz(sayfa.lowercase().trim('.'))
        if (k.isEmpty() || s.isEmpty()) return null
        if (k == s) return 0
        val a = anaAlan(s) ?: return null
        if (anaAlan(k) != a) return null
        return if (s.endsWith(".$k")) 1 else 2
    }

    /**
     * Yalnız güvenli kök kabul edilir: HTTPS sayfa ya da yerel geliştirme kökündeki http.
     */
    fun guvenliKoken(sema: String?, host: String?): Boolean {
        val s = (sema ?: "").lowercase()
        val h = (host ?: "").lowercase()
        return s == "https" || (s == "http" && h in setOf("127.0.0.1", "localhost", "::1", "[::1]"))
    }

    // ── Banka kartı ──

    fun rakam(s: String) = s.filter { it in '0'..'9' }

    /** Luhn sağlaması; yalnız 12–19 rakamlı numaralar için (sağdan ikinci, çift adım). */
    @Suppress("MagicNumber")
    fun luhn(s: String): Boolean {
        if (s.length !in 12..19 || !s.all { it in '0'..'9' }) return false
        var t = 0
        for ((i, c) in s.reversed().withIndex()) {
            var v = c - '0'
            if (i % 2 == 1) { v *= 2; if (v > 9) v -= 9 }
            t += v
        }
        return t % 10 == 0
    }

    private fun turBas(n: String, k: Int) = n.take(k).toIntOrNull() ?: -1

    /** Kart markası — IIN önekinden. */
    @Suppress("MagicNumber")
    fun tur(n: String): String = when {
        n.startsWith("9792") -> "Troy"
        n.startsWith("4") -> "Visa"
        turBas(n, 2) == 34 || turBas(n, 2) == 37 -> "American Express"
        turBas(n, 2) in 51..55 -> "Mastercard"
        turBas(n, 4) in 2221..2720 -> "Mastercard"
        n.startsWith("6011") || n.startsWith("65") -> "Discover"
        turBas(n, 3) in 644..649 -> "Discover"
        turBas(n, 4) in 3528..3589 -> "JCB"
        n.startsWith("62") -> "UnionPay"
        turBas(n, 2) in setOf(30, 36, 38, 39) -> "Diners Club"
        n.startsWith("50") -> "Maestro"
        turBas(n, 2) in 56..69 -> "Maestro"
        else -> "Kart"
    }

    /** 2 haneli yılı tam yıla çevirir (1..99 → 2000+YY). */
    @Suppress("MagicNumber")
    fun yil4(y: Int) = if (y in 1..99) 2000 + y else y

    /** Kartın ayırt edici adı — son 4 haneyle. */
    fun kartAdi(tur: String, son4: String) = tur + " •••• " + son4

    /**
     * Kartın son kullanma ayı, içinde bulunulan aydan önceyse true (süresi dolmuş).
     * Son kullanma ayının kendisi hâlâ geçerli sayılır.
     */
    fun gecmis(ay: Int, yil: Int, simdi: java.util.Calendar = java.util.Calendar.getInstance()): Boolean {
        if (ay <= 0 || yil <= 0) return false
        val by = simdi.get(java.util.Calendar.YEAR)
        val ba = simdi.get(java.util.Calendar.MONTH) + 1   // Calendar ay 0-tabanlı
        return yil < by || (yil == by && ay < ba)
    }

    /** Son kullanma metnini (ör. MM/YY, MM/YYYY, MM.YY, MMYY) çözer; boş → (0,0).
     *  null = çözülemedi. */
    @Suppress("MagicNumber")   // ay sınırı ve 4 haneli bitişik biçim
    fun sktCoz(s: String): Pair<Int, Int>? {
        val t = s.trim()
        if (t.isEmpty()) return 0 to 0
        val p = t.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }
        val (ay, yy) = when {
            p.size >= 2 -> p[0].toIntOrNull() to p[1].toIntOrNull()
            p.size == 1 && p[0].length == 4 -> p[0].take(2).toIntOrNull() to p[0].takeLast(2).toIntOrNull()
            else -> null to null
        }
        if (ay == null || yy == null || ay !in 1..12 || yy <= 0) return null
        return ay to yil4(yy)
    }

    /** Ay/yıl metni (ay yoksa ""). */
    @Suppress("MagicNumber")
    fun sktYazi(ay: Int, yil: Int) = if (ay > 0) "%02d/%02d".format(ay, yil % 100) else ""

    // ── İçe aktarma (şifre CSV) ──

    data class IceSatir(val siteler: List<String>, val hesap: String, val parola: String)

    /**
     * Şifre dışa aktarma CSV metnini çözümler.
     * Döner: (satırlar, atlanan sayısı). Sütunlar başlıktan bulunur;
     * giriş dışı satırlar (type != login), eksik parola veya site atlanır.
     */
    fun iceAktar(metin: String): Pair<List<IceSatir>, Int> {
        val satirlar = csv(metin)
        val bas = satirlar.firstOrNull()?.map { it.trim().lowercase() } ?: return Pair(emptyList(), 0)
        fun bul(ads: List<String>) = ads.firstNotNullOfOrNull { a -> bas.indexOf(a).takeIf { it >= 0 } }
        // Bitwarden (login_uri/login_username/login_password) ve diğer
        // (url/uri/website/address, username/login/email, password) başlıkları.
        val su = bul(listOf("login_uri", "url", "uri", "website", "web site", "login url", "address"))
        val sp = bul(listOf("login_password", "password"))
        if (su == null || sp == null) return Pair(emptyList(), (satirlar.size - 1).coerceAtLeast(0))
        // URL alanı virgül, satır sonu veya boşlukla ayrılmış birden çok adres içerebilir.
        val sk = bul(listOf("login_username", "username", "user name", "login", "email", "e-mail", "user"))
        val st = bul(listOf("type"))
        val alinan = mutableListOf<IceSatir>()
        var atlanan = 0
        for (r in satirlar.drop(1)) {
            if (r.size <= 1 && r.firstOrNull().orEmpty().isEmpty()) continue   // boş/sonlayıcı satır
            fun al(i: Int?) = if (i != null) r.getOrNull(i).orEmpty() else ""
            val parola = al(sp)
            if (st != null && al(st).isNotEmpty() && al(st).lowercase() != "login") { atlanan++; continue }
            val siteler = al(su).split(',', '\n', ' ').mapNotNull { siteAdi(it) }.distinct()
            if (parola.isEmpty() || siteler.isEmpty()) { atlanan++; continue }
            alinan += IceSatir(siteler, al(sk), parola)
        }
        return Pair(alinan, atlanan)
    }

    /** Giriş URL'sinden site (host) adını çıkarır. Şemasız metin `https://` ile denenir;
     *  yalnız http(s) şemalı, noktalı host ya da localhost kabul edilir. */
    fun siteAdi(s: String): String? {
        val t = s.trim()
        if (t.isEmpty()) return null
        try {
            val u = java.net.URI(if (t.contains("://")) t else "https://$t")
            val sc = u.scheme?.lowercase()
            val h = u.host?.lowercase()
            if ((sc == "http" || sc == "https") && !h.isNullOrEmpty()) {
                if ('.' in h || h == "localhost") return h
            }
        } catch (_: Exception) {}
        return null
    }

    /** Tırnak/virgül/çok-satır destekli RFC-4180-benzeri CSV çözücü. */
    fun csv(s: String): List<List<String>> {
        val satirlar = mutableListOf<MutableList<String>>()
        var satir = mutableListOf<String>()
        val alan = StringBuilder()
        var tirnak = false
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                tirnak -> {
                    if (c == '"') {
                        if (i + 1 < s.length && s[i + 1] == '"') { alan.append('"'); i++ } else tirnak = false
                    } else alan.append(c)
                }
                c == '"' && alan.isEmpty() -> tirnak = true
                c == ',' -> { satir.add(alan.toString()); alan.clear() }
                c == '\n' || c == '\r' -> {
                    if (c == '\r' && i + 1 < s.length && s[i + 1] == '\n') i++
                    satir.add(alan.toString()); alan.clear(); satirlar.add(satir); satir = mutableListOf()
                }
                c == '\ufeff' && satirlar.isEmpty() && satir.isEmpty() && alan.isEmpty() -> Unit
                else -> alan.append(c)
            }
            i++
        }
        if (alan.isNotEmpty() || satir.isNotEmpty()) { satir.add(alan.toString()); satirlar.add(satir) }
        return satirlar
    }
}
