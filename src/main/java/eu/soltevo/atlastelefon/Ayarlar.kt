/*
 * The app's settings, kept in the "ayarlar" SharedPreferences file that ArkaPlanIzni also uses.
 * Each property reads or writes its key at once, so a new Ayarlar(ctx) always sees what was last
 * stored. Eslesme.eslestir writes the pairing (sunucu, agKontrol, agHedef, cihazAnahtari); eslesmis
 * and gomuluAg are derived from it, and eslesmeyiUnut forgets it after a 401.
 */
package eu.soltevo.atlastelefon

import android.content.Context

/** Uygulamanın ayarları ("ayarlar" dosyası). */
class Ayarlar(ctx: Context) {
    private val p = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    private fun yazi(ad: String) = p.getString(ad, "") ?: ""

    /** Yedek adres (http/https), boşsa yok. */
    var sunucu: String
        get() = yazi("sunucu")
        set(v) = p.edit().putString("sunucu", v).apply()
    /** Gömülü ağın denetim adresi, boşsa gömülü ağ yok. */
    var agKontrol: String
        get() = yazi("ag_kontrol")
        set(v) = p.edit().putString("ag_kontrol", v).apply()
    /** Gömülü ağda Atlas'ın adresi. */
    var agHedef: String
        get() = yazi("ag_hedef")
        set(v) = p.edit().putString("ag_hedef", v).apply()
    var cihazAnahtari: String
        get() = yazi("cihaz_anahtari")
        set(v) = p.edit().putString("cihaz_anahtari", v).apply()
    /** Yerel vekilin son bağlandığı kapı; 0: henüz yok. */
    var agVekilPort: Int
        get() = p.getInt("ag_vekil_port", 0)
        set(v) = p.edit().putInt("ag_vekil_port", v).apply()
    /** Kullanıcı Atlas'ı kapattı. */
    var kapatildi: Boolean
        get() = p.getBoolean("kapatildi", false)
        set(v) = p.edit().putBoolean("kapatildi", v).apply()
    var pilSoruldu: Boolean
        get() = p.getBoolean("pil_soruldu", false)
        set(v) = p.edit().putBoolean("pil_soruldu", v).apply()

    /** Eşleşmiş: anahtar ve en az bir yol var. */
    val eslesmis get() = cihazAnahtari.isNotEmpty() && (sunucu.isNotEmpty() || agKontrol.isNotEmpty())
    val gomuluAg get() = agKontrol.isNotEmpty()

    fun eslesmeyiUnut() {
        p.edit().remove("sunucu").remove("ag_kontrol").remove("ag_hedef").remove("cihaz_anahtari")
            .remove("ag_vekil_port").apply()
    }

    /** Eski sürümün ayarlarda tuttuğu numara. */
    fun eskiNumarayiSil() {
        p.edit().remove("numara").apply()
    }
}
