/*
 * Wraps the Agcekirdek network core as a single shared object. hazirla runs once: it gives the
 * core a source for the local interface list and registers a default-network callback. baglan
 * starts the core if needed and polls until it joins. vekil sets the hedef that uyandir, yol and
 * olc act on. When the network type changes, the callback calls agDegisti, which calls uyandir.
 * uyandir reports the default interface and, if the path is not direct, watches it for up to 8
 * seconds on a separate thread.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import eu.soltevo.ag.agcekirdek.Agcekirdek
import eu.soltevo.ag.agcekirdek.ArayuzKaynagi
import java.io.File
import java.net.NetworkInterface

/**
 * Android tarafı Atlas ağ yöneticisi (tek örnek).
 */
object AgIstemci {

    /**
     * Node state folder in the app's private storage; baglan hands it to the core and sifirla
     * deletes it.
     */
    private fun klasor(ctx: Context): File = File(ctx.filesDir, "ag")

    /**
     * Set only inside hazirla; until then agTuru returns "" and varsayilanArayuzuBildir does
     * nothing.
     */
    private var cm: ConnectivityManager? = null
    @Volatile private var hazirlandi = false
    /**
     * Last seen network type; agDegisti compares against it so callbacks that keep the same type
     * are ignored.
     */
    @Volatile private var sonAg = ""
    /**
     * Empty until vekil runs; yol, olc and uyandir treat empty as having no target.
     */
    @Volatile private var hedef = ""        // uyandir'a geçilecek hedef

    /**
     * The method is synchronized and the flag is set before the work, so concurrent or repeated
     * callers run the setup only once.
     */
    @Synchronized
    private fun hazirla(ctx: Context) {
        if (hazirlandi) return
        hazirlandi = true
        val c = ctx.applicationContext
        Agcekirdek.arayuzKaynagiAyarla(object : ArayuzKaynagi {
            override fun arayuzler(): String = arayuzListesi()
        })
        cm = c.getSystemService(ConnectivityManager::class.java)
        sonAg = agTuru()
        varsayilanArayuzuBildir()
        try {
            // Both capability changes and network loss go to agDegisti, which filters out calls
            // that do not change the type.
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: Network, k: NetworkCapabilities) = agDegisti()
                override fun onLost(n: Network) = agDegisti()
            })
        } catch (e: Exception) {
            Gunluk.yaz("AĞ ağ değişimi dinlenemiyor: ${e.message}")
        }
    }

    /**
     * Ağa bağlan (çekirdek hazır değilse başlatır); bağlanana ya da sureMs dolana kadar bekler.
     * null = tamam, aksi hata dizgisi. Çağıran iş parçacığını bloke eder.
     */
    fun baglan(ctx: Context, kontrol: String, anahtar: String?, sureMs: Long): String? {
        hazirla(ctx)
        // The clock starts before the core is started, so sureMs covers both startup and joining.
        val t0 = SystemClock.elapsedRealtime()
        if (!Agcekirdek.bagliMi()) {
            // Builds the node name from the device model: lowercase, each run of other characters
            // becomes one dash, edge dashes are trimmed, and at most 30 characters are kept. For
            // example, "Pixel 7 Pro" becomes "telefon-pixel-7-pro".
            val ad = "telefon-" + Build.MODEL.lowercase().replace(Regex("[^a-z0-9]+"), "-")
                .trim('-').take(30)
            try {
                Agcekirdek.baslat(klasor(ctx).absolutePath, kontrol, anahtar ?: "", ad)
            } catch (e: Exception) {
                Gunluk.yaz("AĞ başlatılamadı: ${e.message}")
                return "başlatılamadı"
            }
        }
        // Polls every 100 ms. A non-empty core error ends the wait at once and is returned as the
        // result.
        while (!Agcekirdek.bagliMi()) {
            val h = Agcekirdek.hataVar()
            if (h.isNotEmpty()) { Gunluk.yaz("AĞ katılamadı: $h"); return h }
            if (SystemClock.elapsedRealtime() - t0 > sureMs) {
                Gunluk.yaz("AĞ ${sureMs / 1000} sn'de bağlanamadı (${agTuru()})"); return "zaman aşımı"
            }
            Thread.sleep(100)
        }
        val ms = SystemClock.elapsedRealtime() - t0
        // Skips logging near-instant success, such as when the core was already connected.
        if (ms > 50) Gunluk.yaz("AĞ bağlandı: $ms ms (${agTuru()})")
        return null
    }

    /** Yeni eşleşme: çekirdeği durdurup düğüm klasörünü sil. */
    fun sifirla(ctx: Context) {
        Agcekirdek.durdur()
        klasor(ctx).deleteRecursively()
        Gunluk.yaz("AĞ düğüm sıfırlandı (yeni eşleşme)")
    }

    /**
     * Yerel ağ köprüsünü başlatır, yerel portu döner.
     */
    fun vekil(ctx: Context, hedefIp: String): Int {
        hedef = hedefIp
        val a = Ayarlar(ctx)
        // The saved port is passed as the preferred port. If the core binds a different one, that
        // port is saved so it is requested next time. For example, saved 8080 and returned 8081
        // stores 8081.
        val p = Agcekirdek.vekilBaslat(hedefIp, 80, a.agVekilPort.toLong()).toInt()
        if (p != a.agVekilPort) a.agVekilPort = p
        return p
    }

    /** Hedefe giden yolu uyandırır. Hedef yoksa ya da bağlı değilse etkisiz. */
    fun uyandir(agDegisti: Boolean = false) {
        if (hedef.isEmpty() || !Agcekirdek.bagliMi()) return
        if (agDegisti) varsayilanArayuzuBildir()
        // The path is read before waking so the watcher can log it; if it is already "doğrudan",
        // there is nothing to watch.
        val once = yol()
        Agcekirdek.uyandir(hedef, agDegisti)
        if (once == "doğrudan") return
        // Each call starts its own thread. It checks the path every 200 ms for up to 8 seconds and
        // logs either how long the path took to become direct or that it is still relayed.
        Thread {
            val t0 = SystemClock.elapsedRealtime()
            val onceGoster = once.ifEmpty { "bilinmiyor" }
            while (SystemClock.elapsedRealtime() - t0 < 8_000) {
                if (yol() == "doğrudan") {
                    Gunluk.yaz("AĞ doğrudan yol ${SystemClock.elapsedRealtime() - t0} ms'de (önce: $onceGoster)")
                    return@Thread
                }
                Thread.sleep(200)
            }
            Gunluk.yaz("AĞ 8 sn sonra hâlâ aktarmada (önce: $onceGoster)")
        }.start()
    }

    /** Hedefe giden yol. Hedef yoksa ya da sorgu başarısızsa boş döner. */
    fun yol(): String {
        if (hedef.isEmpty()) return ""
        // A failing core query gives the same empty result as having no target.
        return try { Agcekirdek.yol(hedef) } catch (e: Exception) { "" }
    }

    /** Hedefe ölçüm yapar; hedef yoksa "{}" döner. */
    fun olc(): String {
        if (hedef.isEmpty()) return "{}"
        return Agcekirdek.olc(hedef, 80, 5)
    }

    /** Çekirdeğin düğüm günlüğü. */
    fun gunluk(): String = Agcekirdek.gunluk()

    /**
     * Çekirdek günlüğünün son n dolu satırını uygulama günlüğüne yazar.
     */
    fun cekirdekGunlugunuYaz(neden: String, n: Int = 25) {
        try {
            // Blank lines are dropped before taking the last n, so n counts only non-empty lines;
            // fewer lines simply yield fewer.
            val satirlar = Agcekirdek.gunluk().lines().filter { it.isNotBlank() }.takeLast(n)
            Gunluk.yaz("AĞ ÇEKİRDEK ($neden, son ${satirlar.size} satır):\n  ${satirlar.joinToString("\n  ")}")
        } catch (_: Exception) {}
    }

    /**
     * Ağ türü değiştiğinde günlüğe yazar ve çekirdeğe bildirip yolu uyandırır (Wi-Fi↔mobil).
     */
    private fun agDegisti() {
        val t = agTuru()
        if (t == sonAg) return
        val onceki = sonAg
        sonAg = t
        Gunluk.yaz("AĞ değişti: $onceki → $t")
        uyandir(agDegisti = true)
    }

    /**
     * Wi-Fi is checked before cellular and ethernet, so a network that reports several transports
     * gets the first matching label.
     */
    fun agTuru(): String {
        val c = cm ?: return ""
        val n = c.activeNetwork ?: return "ağ yok"
        val k = c.getNetworkCapabilities(n) ?: return "bilinmiyor"
        return when {
            k.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            k.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobil veri"
            k.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "kablolu"
            else -> "diğer"
        }
    }

    private fun varsayilanArayuzuBildir() {
        try {
            val c = cm ?: return
            // Uses the active network's interface name, or an empty string when there are no link
            // properties.
            val iface = c.getLinkProperties(c.activeNetwork)?.interfaceName ?: ""
            Agcekirdek.varsayilanArayuz(iface)
        } catch (_: Exception) {}
    }

    /** Çekirdek için yerel arayüz listesi: satır başına ad|index|mtu|bayraklar|adresler. */
    private fun arayuzListesi(): String {
        val sb = StringBuilder()
        try {
            val arayuzler = NetworkInterface.getNetworkInterfaces() ?: return ""
            for (nic in arayuzler) {
                val bayraklar = mutableListOf<String>()
                if (nic.isUp) bayraklar += "up"
                if (nic.isLoopback) bayraklar += "loopback"
                if (nic.isPointToPoint) bayraklar += "p2p"
                if (nic.supportsMulticast()) bayraklar += "multicast"

                val adresler = mutableListOf<String>()
                for (ifa in nic.interfaceAddresses) {
                    val adr = ifa.address ?: continue
                    // Strips the zone suffix from IPv6 link-local addresses, so "fe80::1%wlan0"
                    // becomes "fe80::1/64" with its prefix.
                    val host = adr.hostAddress?.substringBefore('%') ?: continue
                    adresler += "$host/${ifa.networkPrefixLength}"
                }
                sb.append(nic.name).append('|')
                    .append(nic.index).append('|')
                    .append(nic.mtu).append('|')
                    .append(bayraklar.joinToString(",")).append('|')
                    .append(adresler.joinToString(",")).append('\n')
            }
        } catch (_: Exception) {}
        return sb.toString()
    }
}
