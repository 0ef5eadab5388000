/*
 * Helpers that compare and mask phone numbers, and turn Telecom call state, capability, property,
 * disconnect-cause and audio-route values into readable labels for logs and notices. Each function
 * works on its own, with no shared state. durum picks the state source by API level.
 */
package eu.soltevo.atlastelefon

import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause

/** Numara eşleştirme ve çağrı durum yardımcıları. */
object Numara {

    /** Numaranın yalnız rakam hali (+, boşluk, tire düşer). */
    fun rakamlar(s: String?): String = s?.filter { it.isDigit() }.orEmpty()

    /**
     * İki numara aynı hat mı — ülke kodu farkını (+90 / 0090 / başa 0) yutan
     * sondan en çok 10 hane karşılaştırması.
     */
    fun ayni(a: String?, b: String?): Boolean {
        val x = rakamlar(a)
        val y = rakamlar(b)
        // An empty or digitless number never matches, so two unknown numbers do not count as the
        // same line.
        if (x.isEmpty() || y.isEmpty()) return false
        // Example: "+90 532 111 22 33" gives "905321112233" and "0532 111 22 33" gives
        // "05321112233"; n is 10, and both end in "5321112233", so they match. A short number
        // compares whole: "112" against "0112" gives n=3 and matches.
        val n = minOf(10, x.length, y.length)
        return x.takeLast(n) == y.takeLast(n)
    }

    /** Günlük/bildirimlere düşecek numara: yalnız son 4 hane görünür. */
    fun maske(s: String?): String = rakamlar(s).let { if (it.length <= 4) it else "…" + it.takeLast(4) }

    /** Aramanın karşı numarası; bilinmiyorsa null. */
    fun cagriNumarasi(c: Call): String? = c.details?.handle?.schemeSpecificPart

    fun durumAdi(s: Int): String = when (s) {
        Call.STATE_NEW -> "YENİ"
        Call.STATE_DIALING -> "ÇEVİRİLİYOR"
        Call.STATE_RINGING -> "ÇALIYOR (gelen)"
        Call.STATE_HOLDING -> "BEKLEMEDE"
        Call.STATE_ACTIVE -> "AÇIK"
        Call.STATE_DISCONNECTED -> "KAPANDI"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "SIM SEÇİMİ BEKLİYOR"
        Call.STATE_CONNECTING -> "BAĞLANIYOR"
        Call.STATE_DISCONNECTING -> "KAPANIYOR"
        Call.STATE_PULLING_CALL -> "ÇEKİLİYOR"
        Call.STATE_AUDIO_PROCESSING -> "SES İŞLEME"
        Call.STATE_SIMULATED_RINGING -> "BENZETİM ÇALIYOR"
        else -> "DURUM-$s"
    }

    /** API 31'den başlayarak çağrı durumu details üzerinden okunur —
     *  Call.getState() orada deprecated. */
    fun durum(c: Call): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) c.details?.state ?: c.state
        else c.state

    /** Çağrının yetenek ve özellik bayrakları, günlük için. */
    fun yetenekler(c: Call): String {
        val d = c.details ?: return "-"
        val l = mutableListOf<String>()
        // Adds the label when the capability bit is set; labels appear in the order of the calls
        // below.
        fun y(bit: Int, ad: String) { if (d.can(bit)) l += ad }
        y(Call.Details.CAPABILITY_HOLD, "HOLD")
        y(Call.Details.CAPABILITY_SUPPORT_HOLD, "SUPPORT_HOLD")
        y(Call.Details.CAPABILITY_MERGE_CONFERENCE, "MERGE_CONFERENCE")
        y(Call.Details.CAPABILITY_SWAP_CONFERENCE, "SWAP_CONFERENCE")
        y(Call.Details.CAPABILITY_MANAGE_CONFERENCE, "MANAGE_CONFERENCE")
        y(Call.Details.CAPABILITY_SEPARATE_FROM_CONFERENCE, "SEPARATE")
        y(Call.Details.CAPABILITY_DISCONNECT_FROM_CONFERENCE, "DISCONNECT_FROM_CONF")
        y(Call.Details.CAPABILITY_MUTE, "MUTE")
        y(Call.Details.CAPABILITY_RESPOND_VIA_TEXT, "RESPOND_TEXT")
        val ozellik = mutableListOf<String>()
        fun o(bit: Int, ad: String) { if (d.hasProperty(bit)) ozellik += ad }
        o(Call.Details.PROPERTY_CONFERENCE, "CONFERENCE")
        o(Call.Details.PROPERTY_GENERIC_CONFERENCE, "GENERIC_CONFERENCE")
        o(Call.Details.PROPERTY_HIGH_DEF_AUDIO, "HD")
        o(Call.Details.PROPERTY_WIFI, "WIFI")
        o(Call.Details.PROPERTY_IS_EXTERNAL_CALL, "EXTERNAL")
        return "yetenek=[${l.joinToString(",")}] özellik=[${ozellik.joinToString(",")}]"
    }

    /** Kapanan çağrının nedeni: kod, gerekçe ve açıklama. */
    fun kapanmaNedeni(c: Call): String {
        val d = c.details?.disconnectCause ?: return "-"
        val kod = when (d.code) {
            DisconnectCause.LOCAL -> "LOCAL"
            DisconnectCause.REMOTE -> "REMOTE"
            DisconnectCause.CANCELED -> "CANCELED"
            DisconnectCause.MISSED -> "MISSED"
            DisconnectCause.REJECTED -> "REJECTED"
            DisconnectCause.BUSY -> "BUSY"
            DisconnectCause.RESTRICTED -> "RESTRICTED"
            DisconnectCause.ERROR -> "ERROR"
            DisconnectCause.OTHER -> "OTHER"
            DisconnectCause.CONNECTION_MANAGER_NOT_SUPPORTED -> "CONN_MGR_NOT_SUPPORTED"
            DisconnectCause.ANSWERED_ELSEWHERE -> "ANSWERED_ELSEWHERE"
            DisconnectCause.CALL_PULLED -> "CALL_PULLED"
            else -> "KOD-${d.code}"
        }
        // trim removes the trailing spaces left by a missing reason or description, so "REMOTE"
        // with neither gives "REMOTE"; an inner double space remains when only the reason is
        // missing.
        return "$kod ${d.reason ?: ""} ${d.description ?: ""}".trim()
    }

    /**
     * The route is a bit mask: earpiece plus Bluetooth gives "AHİZE|BLUETOOTH", and zero gives an
     * empty string.
     */
    fun rota(r: Int): String = buildList {
        if (r and CallAudioState.ROUTE_EARPIECE != 0) add("AHİZE")
        if (r and CallAudioState.ROUTE_SPEAKER != 0) add("HOPARLÖR")
        if (r and CallAudioState.ROUTE_BLUETOOTH != 0) add("BLUETOOTH")
        if (r and CallAudioState.ROUTE_WIRED_HEADSET != 0) add("KULAKLIK")
    }.joinToString("|")
}
