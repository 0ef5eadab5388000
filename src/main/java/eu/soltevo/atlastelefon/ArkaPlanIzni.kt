/*
 * Decides whether the app must ask the user to enable autostart or lift battery restrictions,
 * based on the device's manufacturer family, and opens the matching system settings screen. aile()
 * picks the family, otoDurum and otoGerekli judge the autostart state, and otoIste and
 * pilEkraniniAc try candidate screens in order through ac, then show a repeated toast. One-time
 * prompts share state through flags in the "ayarlar" SharedPreferences (oto_soruldu,
 * miui_pil_soruldu, arka_uyari), so the same prompt is not shown again. ozet condenses the current
 * state into a log line.
 */
package eu.soltevo.atlastelefon

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Process
import android.provider.Settings
import android.widget.Toast

object ArkaPlanIzni {

    @Volatile
    var denemeUretici: String? = null

    /**
     * The first matching branch wins, so order matters: a string containing both "honor" and
     * "huawei" yields "honor". For example, MANUFACTURER "Xiaomi" with BRAND "POCO" becomes
     * "xiaomi poco", which gives "xiaomi". An empty result means an unknown family, for which
     * autostart is treated as not needed.
     */
    fun aile(): String {
        denemeUretici?.let { return it }
        val m = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        fun icerir(vararg a: String) = a.any { m.contains(it) }
        return when {
            icerir("xiaomi", "redmi", "poco") -> "xiaomi"
            icerir("oppo", "realme") -> "oppo"
            icerir("vivo", "iqoo") -> "vivo"
            icerir("honor") -> "honor"
            icerir("huawei") -> "huawei"
            icerir("oneplus") -> "oneplus"
            icerir("asus") -> "asus"
            icerir("letv", "leeco") -> "letv"
            icerir("meizu") -> "meizu"
            else -> ""
        }
    }

    // Xiaomi'de otomatik başlatma op'u (10008) gizli checkOpNoThrow ile okunur.
    // Okunamıyorsa ya da Xiaomi değilse null.
    fun otoDurum(c: Context): Boolean? {
        // Even a forced "xiaomi" returns null here, so the override never reaches the reflective
        // call.
        if (aile() != "xiaomi" || denemeUretici != null) return null
        return try {
            val ao = c.getSystemService(AppOpsManager::class.java)
            // Reflection failures, a failed invoke, or a non-Int result all land in the catch,
            // which logs only the exception type.
            val m = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.java, Int::class.java, String::class.java
            )
            (m.invoke(ao, 10008, Process.myUid(), c.packageName) as Int) ==
                AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            Gunluk.yaz("İZİN otomatik başlatma okunamadı: ${e.javaClass.simpleName}")
            null
        }
    }

    // Bilinen bir ailede otomatik başlatma kapalıysa ya da okunamayıp henüz sorulmadıysa gerekli.
    fun otoGerekli(c: Context): Boolean {
        // Unknown families return before any state is read. In the null branch, once otoIste has
        // set the flag this returns false even though the real state is still unknown.
        if (aile().isEmpty()) return false
        return when (otoDurum(c)) {
            true -> false // okundu: açık
            false -> true // okundu: kapalı
            null -> !otoSoruldu(c) // okunamadı: bir kez sorulur
        }
    }

    /**
     * Getter and setter overloads share the "oto_soruldu" key, which defaults to false; apply
     * writes asynchronously.
     */
    private fun otoSoruldu(c: Context) =
        c.getSharedPreferences("ayarlar", Context.MODE_PRIVATE).getBoolean("oto_soruldu", false)

    private fun otoSoruldu(c: Context, v: Boolean) {
        c.getSharedPreferences("ayarlar", Context.MODE_PRIVATE).edit()
            .putBoolean("oto_soruldu", v).apply()
    }

    /**
     * Builds an explicit intent aimed at one package/class pair, with no action set.
     */
    private fun bilesen(pk: String, cls: String) = Intent().setComponent(ComponentName(pk, cls))

    // Aileye özgü otomatik başlatma ayar ekranları, denenme sırasıyla.
    private fun otoEkranlari(c: Context): List<Intent> = when (aile()) {
        "xiaomi" -> listOf(bilesen("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        "huawei" -> listOf(
            bilesen("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            bilesen("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            bilesen("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        )
        "honor" -> listOf(
            bilesen("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            bilesen("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        )
        "oneplus" -> listOf(
            bilesen("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            bilesen("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")
        )
        "oppo" -> listOf(
            bilesen("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            bilesen("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            bilesen("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        )
        "vivo" -> listOf(
            bilesen("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            bilesen("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            bilesen("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
        )
        "meizu" -> listOf(Intent("com.meizu.safe.security.SHOW_APPSEC").putExtra("packageName", c.packageName))
        "asus" -> listOf(bilesen("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"))
        "letv" -> listOf(bilesen("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))
        else -> emptyList()
    }

    // Xiaomi'de önce MIUI pil ayarı, sonra (ve diğerlerinde yalnızca) uygulama ayrıntıları.
    private fun pilEkranlari(c: Context): List<Intent> =
        if (aile() == "xiaomi") listOf(
            bilesen("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                .putExtra("package_name", c.packageName)
                .putExtra("package_label", "Atlas Telefon"),
            ayrintiEkrani(c)
        )
        else listOf(
            ayrintiEkrani(c)
        )

    fun ayrintiEkrani(c: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${c.packageName}"))

    // Açılabilen ilk adayı döndürür; hiçbiri açılamazsa null.
    private fun ac(a: Activity, adaylar: List<Intent>): Intent? {
        // Screens missing from this firmware make startActivity throw, and the exception is
        // dropped so the next candidate is tried. The result is the first intent that launched.
        for (i in adaylar) {
            try {
                a.startActivity(i)
                return i
            } catch (e: Exception) {
            }
        }
        return null
    }

    fun otoIste(a: Activity): Boolean {
        otoSoruldu(a, true) // ekran açılsa da açılmasa da sorulmuş sayılır
        // If no family screen opens, it falls back to the app details screen. For an unknown
        // family the candidate list is empty, so details is the only attempt.
        val acilan = ac(a, otoEkranlari(a)) ?: ac(a, listOf(ayrintiEkrani(a)))
        Gunluk.yaz("İZİN isteniyor: otomatik başlatma (${aile()}): ${acilan?.component?.className ?: acilan?.action ?: "ekran açılamadı"}")
        if (acilan == null) return false
        // Only the details fallback carries this action. Component intents have none, and the
        // Meizu intent has its own action, so both of those get the "find it in the list" message.
        val ayrinti = acilan.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        soyle(
            a,
            if (ayrinti) L("Otomatik başlatmayı aç, sonra geri dön.")
            else L("Listede Atlas Telefon'u bulup aç, sonra geri dön.")
        )
        return true
    }

    fun pilEkraniniAc(a: Activity): Boolean {
        val adaylar = pilEkranlari(a)
        // The flag is written before any launch attempt. So even when no screen opens,
        // miuiPilSorulmali turns false and pilTamam stops waiting on it.
        if (aile() == "xiaomi") {
            prefs(a).edit().putBoolean("miui_pil_soruldu", true).apply()
        }
        // Returns false only when neither the MIUI screen nor the details screen could be started.
        val acilan = ac(a, adaylar) ?: return false
        Gunluk.yaz("İZİN isteniyor: pil kısıtlama yok (${acilan.component?.className ?: acilan.action})")
        soyle(a, L("Pil ayarını Kısıtlama yok yap, sonra geri dön."))
        return true
    }

    // Uzun toast; 3,5 sn sonra bir kez daha gösterilir.
    private fun soyle(a: Activity, metin: String) {
        val uyg = a.applicationContext
        Toast.makeText(uyg, metin, Toast.LENGTH_LONG).show()
        // The second toast is posted on the main looper 3500 ms later, extending the hint while
        // the user is in settings. Both toasts use the application context rather than the
        // activity.
        Handler(a.mainLooper).postDelayed({ Toast.makeText(uyg, metin, Toast.LENGTH_LONG).show() }, 3500)
    }

    private fun prefs(c: Context) = c.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
    private fun miuiPilSorulmali(c: Context) =
        aile() == "xiaomi" && !prefs(c).getBoolean("miui_pil_soruldu", false)

    /**
     * A missing ActivityManager counts as not restricted, because null == true is false.
     */
    fun arkaKisitli(c: Context) =
        c.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true

    // muaf + kısıtlı değil + (Xiaomi'de) pil ayarı da istenmiş
    fun pilTamam(c: Context) = Kabuk.pilMuaf() && !arkaKisitli(c) && !miuiPilSorulmali(c)

    /**
     * Unlike pilTamam, this ignores Kabuk.pilMuaf. If the app is not exempt but also not
     * restricted, and the MIUI prompt was already made, this returns false.
     */
    fun pilEkraniGerekli(c: Context) = arkaKisitli(c) || miuiPilSorulmali(c)

    /**
     * Stores whether the background warning was given, under "arka_uyari", defaulting to false.
     * The overload below writes it asynchronously with apply.
     */
    fun uyariVerildi(c: Context) = c.getSharedPreferences("ayarlar", Context.MODE_PRIVATE).getBoolean("arka_uyari", false)

    fun uyariVerildi(c: Context, v: Boolean) {
        c.getSharedPreferences("ayarlar", Context.MODE_PRIVATE).edit().putBoolean("arka_uyari", v).apply()
    }

    /**
     * Example: on an "oppo" device that is not restricted, otoDurum is null because the family
     * isn't Xiaomi, giving "arka_kisitli=hayır otomatik_baslatma=okunamıyor". An unknown family
     * gives "gerekmez" instead.
     */
    fun ozet(c: Context): String {
        val o = otoDurum(c)
        return "arka_kisitli=${if (arkaKisitli(c)) "evet" else "hayır"} " +
            "otomatik_baslatma=${
                when {
                    aile().isEmpty() -> "gerekmez"
                    o == true -> "açık"
                    o == false -> "kapalı"
                    else -> "okunamıyor"
                }
            }"
    }
}
