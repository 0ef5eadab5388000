/*
 * Keeps an on-device vault of site passwords and payment cards. On first access, yukle decrypts
 * one file with a keystore AES-GCM key into in-memory lists. Every mutating call edits those lists
 * under the object's lock, then yaz re-encrypts the whole vault, replaces the file atomically and
 * calls degisti. Each secret inside a record is wrapped on its own by sifrele, with a random AES
 * key sealed by an RSA key that requires user authentication, and only ac unwraps it, possibly
 * after dogrula prompts the user. HMAC digests from ozet let the code compare or find secrets
 * without decrypting them, and hazirla must run before anything else because uyg backs the file
 * path and the lock check.
 */
package eu.soltevo.atlastelefon

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cihaz içi şifre kasası. Kayıtlar AndroidKeyStore'daki bir AES-GCM anahtarıyla şifrelenmiş
 * dosyada durur; parola ve kart değerleri ayrıca RSA-OAEP ile sarılır.
 */
object Kasa {

    /**
     * Name of the vault file under the app's files directory; a file that fails to decrypt is
     * renamed to this name plus ".okunamadi".
     */
    private const val DOSYA = "kasa.bin"
    /**
     * Keystore alias of the AES-256 GCM key that encrypts the whole vault file; this key needs no
     * user authentication.
     */
    private const val DOSYA_ANAHTARI = "atlas-kasa-dosya"
    /**
     * Keystore alias of the HMAC-SHA256 key used by ozet; every stored oz value depends on this
     * one key.
     */
    private const val OZET_ANAHTARI = "atlas-kasa-ozet"
    /**
     * Passed to gizliAnahtar, so after one successful prompt the private key works for 30 seconds,
     * which lets acGerekirseDogrula skip a second prompt.
     */
    private const val SURE = 30                          // cihaz-kimlik onayı geçerlilik süresi, sn

    private const val GIZLI = "atlas-kasa-gizli"         // RSA, kullanıcı doğrulaması ister
    private const val RSA_DONUSUM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    /**
     * The same spec goes to encryption in sifrele and decryption in ac: SHA-256 is the main digest
     * and MGF1 uses SHA-1, and both sides must agree or unwrapping fails.
     */
    private val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

    /**
     * Holds the application context, not an Activity, because the singleton outlives screens.
     */
    private lateinit var uyg: Context

    // Bellekteki kopya: ilk erişimde bir kez dosyadan yüklenir, her değişiklikte dosyaya yazılır.
    private var yuklendi = false
    /**
     * List order is insertion order; parolalar(host) uses the index as a tie-breaker, and
     * parolaDuzelt keeps a record in its place.
     */
    private val parolalar = mutableListOf<Parola>()
    private val kartlar = mutableListOf<Kart>()
    /**
     * Sites for which saving should not be offered again, one set per kind, matched by the exact
     * string.
     */
    private val sormaParola = mutableSetOf<String>()
    private val sormaKart = mutableSetOf<String>()

    /** Her başarılı yazımdan sonra çağrılır. */
    var degisti: () -> Unit = {}

    /** Uygulama bağlamını bir kez saklar. */
    fun hazirla(c: Context) {
        // Only the first call takes effect; later contexts are ignored.
        if (!::uyg.isInitialized) uyg = c.applicationContext
    }

    /** Cihazda güvenli ekran kilidi var mı. */
    fun kilitVar(): Boolean {
        val km = uyg.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as no lock, which makes dogrula fail at once.
        return km != null && km.isDeviceSecure
    }

    // ── Görünüm ──────────────────────────────────────────────────────────
    // Site adına (www'suz), sonra hesap adına göre sıralı.
    @Synchronized
    fun parolaKayitlari(): List<Parola> {
        yukle()
        // Returns a sorted copy: by KasaMantik.wwwsuz of the site, then by the lowercased account;
        // the stored list keeps its order.
        return parolalar.sortedWith(compareBy({ KasaMantik.wwwsuz(it.site) }, { it.hesap.lowercase() }))
    }

    /**
     * Bir adrese yakın kayıtlar: önce yakınlığa, sonra ekleniş sırasına göre sıralı;
     * aynı hesap adı yalnız bir kez.
     */
    @Synchronized
    fun parolalar(host: String): List<Parola> {
        yukle()
        if (host.isEmpty()) return emptyList()
        val gorulen = HashSet<String>()
        // Records whose yakinlik is null are dropped. Example: index 0 with proximity 2 and index
        // 1 with proximity 0 come out as index 1, then index 0; if their accounts are "Ali" and
        // "ali", only index 1 survives, since gorulen keeps the first lowercase name seen after
        // sorting.
        return parolalar
            .mapIndexedNotNull { sira, p -> KasaMantik.yakinlik(p.site, host)?.let { Triple(it, sira, p) } }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { it.third }
            .filter { gorulen.add(it.hesap.lowercase()) }
    }

    @Synchronized
    fun kartlar(): List<Kart> {
        yukle()
        // Newest first, by the zaman that each save refreshes.
        return kartlar.sortedByDescending { it.zaman }
    }

    @Synchronized
    fun sorma(kart: Boolean, site: String): Boolean { yukle(); return (if (kart) sormaKart else sormaParola).contains(site) }

    /**
     * Adding a site already in the set still rewrites the file.
     */
    @Synchronized
    fun sormaEkle(kart: Boolean, site: String) { yukle(); if (kart) sormaKart.add(site) else sormaParola.add(site); yaz() }

    // ── Parola ───────────────────────────────────────────────────────────

    /** Aynı sitenin aynı hesabı üzerine yazar; başka hesap yeni bir kayıt açar. */
    @Synchronized
    fun parolaKaydet(site: String, hesap: String, parola: String): Boolean {
        yukle()
        if (parola.isEmpty()) return false
        // The lowercased site becomes the key, but the account compares case-sensitively, so "Ali"
        // and "ali" become two records for the same site.
        val anahtar = site.lowercase()
        val gizli = sifrele(parola) ?: return false      // şifrelenemezse kayıt yapılmaz
        parolalar.removeAll { it.site == anahtar && it.hesap == hesap }
        // The digest mixes kind "p" and the site, so the same password on two sites gives two
        // different digests.
        parolalar.add(Parola(anahtar, hesap, gizli, ozet("p", anahtar, parola), System.currentTimeMillis()))
        return yaz()
    }

    /**
     * Hesap adını ve (boş değilse) parolayı değiştirir. Aynı sitede o hesap zaten varsa "var",
     * hata olursa "okunamadi", başarıda null döner. Site değişmez.
     */
    @Synchronized
    fun parolaDuzelt(k: Parola, hesap: String, parola: String): String? {
        yukle()
        // Finds the record by the old site and account carried in k, so an outdated copy of the
        // record still locates it.
        val i = parolalar.indexOfFirst { it.site == k.site && it.hesap == k.hesap }
        if (i < 0) return "okunamadi"
        // Renaming to an account that already exists on the site is refused; keeping the same name
        // skips this check.
        if (hesap != k.hesap && parolalar.any { it.site == k.site && it.hesap == hesap }) return "var"
        val eski = parolalar[i]
        // An empty password keeps the existing wrapped value and digest and changes only the
        // account.
        val yeni = if (parola.isEmpty()) eski.copy(hesap = hesap)
        else eski.copy(
            hesap = hesap,
            gizli = sifrele(parola) ?: return "okunamadi",
            oz = ozet("p", k.site, parola)
        )
        // The record stays at index i, and only its timestamp is refreshed.
        parolalar[i] = yeni.copy(zaman = System.currentTimeMillis())
        return if (yaz()) null else "okunamadi"
    }

    @Synchronized
    fun parolaSil(k: Parola): Boolean {
        yukle()
        // Deleting a record that is not there still rewrites the file and returns what yaz
        // returns.
        parolalar.removeAll { it.site == k.site && it.hesap == k.hesap }
        return yaz()
    }

    /** Girilen parola kayıtlı olanla aynı mı; çözmeden, özetler karşılaştırılarak. */
    @Synchronized
    fun ayniParola(k: Parola, parola: String): Boolean =
        k.oz.isNotEmpty() && k.oz == ozet("p", k.site, parola)

    // ── Kart ─────────────────────────────────────────────────────────────

    /**
     * Kimlik verilirse o kart güncellenir, yoksa yeni kart açılır. Numara boşsa yalnız sahip ve
     * tarih değişir. Başarıda kartın kimliği, aksi halde null döner.
     */
    @Synchronized
    fun kartKaydet(numara: String, sahip: String, ay: Int, yil: Int, kimlik: String? = null): String? {
        yukle()
        // Verilen kimlikte kart yoksa null.
        val eski = kimlik?.let { k -> kartlar.firstOrNull { it.kimlik == k } ?: return null }
        val no = KasaMantik.rakam(numara)
        val ad = sahip.trim().take(100)
        // Months 0 through 12 pass; anything else rejects the save before any change.
        if (ay !in 0..12) return null
        val yeni = when {
            // Example: kartKaydet("", "  Ayşe ", 5, 27, id) keeps the wrapped number, digest, type
            // and last four digits, and stores "Ayşe", month 5 and yil4(27).
            no.isEmpty() && eski != null ->
                eski.copy(sahip = ad, ay = ay, yil = KasaMantik.yil4(yil), zaman = System.currentTimeMillis())
            !KasaMantik.luhn(no) -> return null          // Luhn denetiminden geçmeyen numara kaydedilmez
            else -> {
                // An update keeps the card's id; a new card gets a random UUID.
                val kimlik = eski?.kimlik ?: UUID.randomUUID().toString()
                // Only the last four digits stay readable. The full number exists only wrapped and
                // as a "k" digest with an empty site, so one digest covers all cards.
                Kart(kimlik, KasaMantik.tur(no), no.takeLast(4), ad, ay, KasaMantik.yil4(yil),
                    sifrele(no) ?: return null, ozet("k", "", no), System.currentTimeMillis())
            }
        }
        // Removing by id and then appending replaces an updated card and moves it to the end of
        // the list.
        kartlar.removeAll { it.kimlik == yeni.kimlik }
        kartlar.add(yeni)
        return if (yaz()) yeni.kimlik else null
    }

    @Synchronized
    fun kartSil(kimlik: String): Boolean {
        yukle()
        kartlar.removeAll { it.kimlik == kimlik }
        return yaz()
    }

    /**
     * The number is digested exactly as given, so it matches only when the caller passes the same
     * digits-only form that kartKaydet digests after rakam.
     */
    @Synchronized
    fun kartBul(numara: String): Kart? { yukle(); val o = ozet("k", "", numara); return kartlar.firstOrNull { it.oz == o } }

    // ── Gizli açma ───────────────────────────────────────────────────────

    sealed class Acilis { data class Deger(val s: String) : Acilis(); object Dogrulama : Acilis(); object Okunamadi : Acilis() }

    /**
     * Sarılı değeri özel anahtarla açar. Doğrulama süresi dolmuşsa Dogrulama, anahtar geçersiz
     * ya da veri bozuksa Okunamadi döner.
     */
    fun ac(gizli: String): Acilis = try {
        // Expects the {k,i,v} JSON from sifrele; a missing field or bad Base64 falls through to
        // Okunamadi.
        val o = JSONObject(gizli)
        val acik = Cipher.getInstance(RSA_DONUSUM).apply {
            // This private-key step is the only one that needs recent authentication; outside the
            // SURE window the keystore throws UserNotAuthenticatedException, which maps to
            // Dogrulama.
            init(Cipher.DECRYPT_MODE, depo().getKey(GIZLI, null) as PrivateKey, OAEP)
        }.doFinal(b64(o.getString("k")))
        // The recovered 32-byte key decrypts the value, and the 128-bit GCM tag makes any altered
        // v or i fail as Okunamadi.
        val v = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(acik, "AES"), GCMParameterSpec(128, b64(o.getString("i"))))
        }.doFinal(b64(o.getString("v")))
        Acilis.Deger(String(v, Charsets.UTF_8))
    } catch (_: UserNotAuthenticatedException) {
        Acilis.Dogrulama
    } catch (_: KeyPermanentlyInvalidatedException) {
        // Ekran kilidi değişince anahtar kalıcı olarak geçersiz olur.
        Gunluk.yaz("KASA gizli anahtar geçersiz (ekran kilidi değişti)")
        Acilis.Okunamadi
    } catch (e: Exception) {
        // Only the exception class name is logged, never the value.
        Gunluk.yaz("KASA çözülemedi: ${e.javaClass.simpleName}")
        Acilis.Okunamadi
    }

    /**
     * Biyometri ya da ekran kilidiyle doğrulama ister; bitti yalnız bir kez çağrılır.
     * Ekran kilidi yoksa hemen false döner.
     */
    fun dogrula(a: Activity, neden: String, bitti: (Boolean) -> Unit) {
        // In this case bitti runs at once, before dogrula returns.
        if (!kilitVar()) { bitti(false); return }
        var oldu = false
        // The error callback and the catch block could both report a result; oldu lets only the
        // first one through.
        fun bir(v: Boolean) { if (!oldu) { oldu = true; bitti(v) } }
        try {
            val kurucu = BiometricPrompt.Builder(a)
                .setTitle(L("Atlas")).setDescription(neden)
            // API 30 and later allow a strong biometric or the device credential; older versions
            // fall back to setDeviceCredentialAllowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                kurucu.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            else kurucu.setDeviceCredentialAllowed(true)
            kurucu.build().authenticate(CancellationSignal(), a.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // A rejected fingerprint does not end the prompt, because
                    // onAuthenticationFailed is not overridden; only success or an error, which
                    // includes the user cancelling, reaches bitti, on the main thread.
                    override fun onAuthenticationSucceeded(sonuc: BiometricPrompt.AuthenticationResult) = bir(true)
                    override fun onAuthenticationError(kod: Int, mesaj: CharSequence) = bir(false)
                })
        } catch (e: Exception) {
            Gunluk.yaz("KASA doğrulama açılamadı: ${e.javaClass.simpleName}")
            bir(false)
        }
    }

    /** Doğrulamadan sonra açar; reddedilirse hata "red", açılamazsa "okunamadi". */
    fun dogrulaVeAc(a: Activity, neden: String, gizli: String, bitti: (sonuc: String?, hata: String) -> Unit) {
        dogrula(a, neden) { ok ->
            if (!ok) { bitti(null, "red"); return@dogrula }
            // Any result other than Deger, including a second Dogrulama, is reported as
            // "okunamadi".
            when (val r = ac(gizli)) {
                is Acilis.Deger -> bitti(r.s, "")
                else -> bitti(null, "okunamadi")
            }
        }
    }

    /** Önce doğrulamasız açmayı dener; yalnız doğrulama gerekiyorsa istem açılır. */
    fun acGerekirseDogrula(a: Activity, neden: String, gizli: String, bitti: (sonuc: String?, hata: String) -> Unit) {
        // Within SURE seconds of an earlier successful prompt, this first ac succeeds and no
        // prompt appears.
        when (val r = ac(gizli)) {
            is Acilis.Deger -> bitti(r.s, "")
            is Acilis.Okunamadi -> bitti(null, "okunamadi")
            is Acilis.Dogrulama -> dogrulaVeAc(a, neden, gizli, bitti)
        }
    }

    /** Tanılama: kilit, şifreleme, açma, özet ve dosya anahtarını dener, sonucu tek satırda verir. */
    fun deneme(): String {
        val kilit = if (kilitVar()) "var" else "yok"
        // Creates the RSA key if it is missing, so running this check can generate keys.
        val g = sifrele("atlas-deneme")
        // "-" means encryption already failed; "dogrulama" is the normal result when nobody has
        // authenticated recently.
        val acSonuc = when (val r = g?.let { ac(it) }) {
            null -> "-"
            is Acilis.Deger -> if (r.s == "atlas-deneme") "tamam" else "farkli"
            is Acilis.Dogrulama -> "dogrulama"
            else -> "okunamadi"
        }
        // Computed twice with the same input; the check passes only if the result is non-empty and
        // the same both times.
        val oz = ozet("d", "", "x")
        val dosya = try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is given, so the keystore picks one; it is read back from c.iv for decryption,
            // the same way yaz and yukle use it.
            c.init(Cipher.ENCRYPT_MODE, dosyaAnahtari())
            val s = c.doFinal("x".toByteArray())
            val c2 = Cipher.getInstance("AES/GCM/NoPadding")
            c2.init(Cipher.DECRYPT_MODE, dosyaAnahtari(), GCMParameterSpec(128, c.iv))
            if (String(c2.doFinal(s)) == "x") "tamam" else "farkli"
        } catch (e: Exception) {
            "hata:${e.javaClass.simpleName}"
        }
        // Example result: "kilit=var sifrele=tamam ac=dogrulama ozet=tamam dosya=tamam".
        return "kilit=$kilit sifrele=${if (g != null) "tamam" else "hata"} ac=$acSonuc " +
            "ozet=${if (oz.isNotEmpty() && oz == ozet("d", "", "x")) "tamam" else "hata"} dosya=$dosya"
    }

    // ── Anahtarlar ───────────────────────────────────────────────────────

    private fun depo(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * NO_WRAP is used on both sides so values stay on one line inside the JSON.
     */
    private fun b64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * Kullanıcı doğrulaması isteyen RSA anahtar çifti; yoksa üretilir. Özel anahtar doğrulamadan
     * sonra SURE saniye kullanılabilir; yeni biyometri eklenince geçersiz olmaz.
     */
    private fun gizliAnahtar() {
        // An existing alias is kept with whatever settings it was created with, so edits below
        // affect only newly generated keys. A key that the screen lock's removal has permanently
        // invalidated is deleted and made again, so new values are not wrapped for a dead key;
        // any other init failure, such as the authentication wait, leaves the key as it is.
        if (depo().containsAlias(GIZLI)) {
            try {
                Cipher.getInstance(RSA_DONUSUM).init(Cipher.DECRYPT_MODE, depo().getKey(GIZLI, null) as PrivateKey, OAEP)
                return
            } catch (_: KeyPermanentlyInvalidatedException) {
                depo().deleteEntry(GIZLI)
            } catch (_: Exception) { return }
        }
        val p = KeyGenParameterSpec.Builder(GIZLI, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1) // OAEP'nin MGF1'i SHA-1 kullanır
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(false)
        // On API 30 and later, either the device credential or a strong biometric opens the key
        // for SURE seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) p.setUserAuthenticationParameters(SURE, KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG)
        else p.setUserAuthenticationValidityDurationSeconds(SURE)
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
            initialize(p.build()); generateKeyPair()
        }
    }

    /**
     * Değeri rastgele bir AES-GCM anahtarıyla şifreler, o anahtarı RSA-OAEP ile sarar; alanları
     * Base64 olan {k,i,v} JSON'u döner. Açık anahtar kullanıldığı için doğrulama istemez.
     */
    private fun sifrele(deger: String): String? = try {
        gizliAnahtar()
        // Rebuilds the public key from its encoded bytes into an ordinary provider key, so
        // wrapping runs outside the keystore and needs no prompt.
        val acik = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(depo().getCertificate(GIZLI).publicKey.encoded))
        // A fresh 256-bit key and 96-bit IV on every call, so wrapping the same value twice gives
        // different JSON.
        val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val sarici = Cipher.getInstance(RSA_DONUSUM).apply { init(Cipher.ENCRYPT_MODE, acik, OAEP) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val v = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(deger.toByteArray())
        // With a 2048-bit RSA key, the wrapped key is always 256 bytes.
        val sarili = sarici.doFinal(k)
        k.fill(0)                                        // açık anahtar bellekte kalmasın
        JSONObject().put("k", b64(sarili)).put("i", b64(iv)).put("v", b64(v)).toString()
    } catch (e: Exception) {
        // A null return makes every caller abort the save before it touches its lists.
        Gunluk.yaz("KASA şifrelenemedi: ${e.javaClass.simpleName}"); null
    }

    /**
     * Returns the key already stored under the alias, or generates one with the builder adjusted
     * by kur.
     */
    private fun simetrik(ad: String, amac: Int, algoritma: String, kur: (KeyGenParameterSpec.Builder) -> Unit): SecretKey {
        val d = depo()
        (d.getKey(ad, null) as? SecretKey)?.let { return it }
        val g = KeyGenerator.getInstance(algoritma, "AndroidKeyStore")
        g.init(KeyGenParameterSpec.Builder(ad, amac).apply(kur).build())
        return g.generateKey()
    }

    private fun dosyaAnahtari(): SecretKey = simetrik(DOSYA_ANAHTARI, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT, KeyProperties.KEY_ALGORITHM_AES) {
        it.setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
    }

    private fun ozet(tur: String, site: String, deger: String): String = try {
        // No extra settings: an HMAC key whose only purpose is signing.
        val a = simetrik(OZET_ANAHTARI, KeyProperties.PURPOSE_SIGN, KeyProperties.KEY_ALGORITHM_HMAC_SHA256) { }
        // NUL separators keep the fields apart, so site "a" with value "bc" and site "ab" with
        // value "c" give different digests; any failure returns "", which ayniParola treats as no
        // match.
        Mac.getInstance("HmacSHA256").apply { init(a) }.doFinal("$tur\u0000$site\u0000$deger".toByteArray()).let(::b64)
    } catch (_: Exception) { "" }

    // ── Dosya ────────────────────────────────────────────────────────────

    private fun dosya() = AtomicFile(File(uyg.filesDir, DOSYA))

    private fun yukle() {
        // The flag is set before reading, so a missing or broken file is not retried and the lists
        // stay as loaded.
        if (yuklendi) return
        yuklendi = true
        val f = dosya()
        // No file yet, and no backup that a write cut short on an older system leaves, means an
        // empty vault; readFully restores such a backup.
        if (!f.baseFile.exists() && !File(uyg.filesDir, "$DOSYA.bak").exists()) return
        try {
            val ham = f.readFully()
            val o = JSONObject(String(Cipher.getInstance("AES/GCM/NoPadding").apply {
                // Layout: the first 12 bytes are the IV written by yaz, and the rest is ciphertext
                // plus tag; a shorter or altered file throws and is set aside.
                init(Cipher.DECRYPT_MODE, dosyaAnahtari(), GCMParameterSpec(128, ham.copyOfRange(0, 12)))
            }.doFinal(ham, 12, ham.size - 12)))
            // Records without hesap, oz or zaman load as "" or 0; site and gizli are required, and
            // a missing one throws.
            o.optJSONArray("parolalar")?.let { a ->
                for (i in 0 until a.length()) a.getJSONObject(i).let { p ->
                    parolalar.add(Parola(p.getString("site"), p.optString("hesap"), p.getString("gizli"), p.optString("oz"), p.optLong("zaman")))
                }
            }
            o.optJSONArray("kartlar")?.let { a ->
                for (i in 0 until a.length()) a.getJSONObject(i).let { k ->
                    kartlar.add(Kart(k.getString("kimlik"), k.optString("tur", "Kart"), k.optString("son4"), k.optString("sahip"),
                        k.optInt("ay"), k.optInt("yil"), k.getString("gizli"), k.optString("oz"), k.optLong("zaman")))
                }
            }
            o.optJSONArray("sorma_parola")?.let { for (i in 0 until it.length()) sormaParola.add(it.getString(i)) }
            o.optJSONArray("sorma_kart")?.let { for (i in 0 until it.length()) sormaKart.add(it.getString(i)) }
        } catch (e: Exception) {
            Gunluk.yaz("KASA dosyası okunamadı: ${e.javaClass.simpleName}")
            // Okunamayan dosya kenara alınır; sonraki yazım yenisini kurar.
            try { f.baseFile.renameTo(File(uyg.filesDir, "$DOSYA.okunamadi")) } catch (_: Exception) { }
        }
    }

    private fun yaz(): Boolean {
        // The whole vault is serialized on every call, never just the changed record.
        val o = JSONObject().put("surum", 1)
            .put("parolalar", JSONArray().also { a -> parolalar.forEach { a.put(JSONObject()
                .put("site", it.site).put("hesap", it.hesap).put("gizli", it.gizli).put("oz", it.oz).put("zaman", it.zaman)) } })
            .put("kartlar", JSONArray().also { a -> kartlar.forEach { a.put(JSONObject()
                .put("kimlik", it.kimlik).put("tur", it.tur).put("son4", it.son4).put("sahip", it.sahip)
                .put("ay", it.ay).put("yil", it.yil).put("gizli", it.gizli).put("oz", it.oz).put("zaman", it.zaman)) } })
            .put("sorma_parola", JSONArray(sormaParola.sorted()))
            .put("sorma_kart", JSONArray(sormaKart.sorted()))
        val f = dosya()
        var cikis: FileOutputStream? = null
        return try {
            // The keystore picks a fresh IV for each write.
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, dosyaAnahtari()) }
            val sifreli = c.doFinal(o.toString().toByteArray())
            cikis = f.startWrite()
            // IV first, then ciphertext: the order that yukle slices at byte 12.
            cikis.write(c.iv); cikis.write(sifreli)
            // Until this returns, the previous file stays the valid one.
            f.finishWrite(cikis)                         // atomik: ya yeni ya önceki, yarısı yok
            // A failing listener is ignored, and yaz still returns true.
            runCatching { degisti() }                     // dinleyici hatası kaydı bozmaz
            true
        } catch (e: Exception) {
            // failWrite drops the unfinished temporary file and leaves the previous vault in
            // place.
            cikis?.let { f.failWrite(it) }
            Gunluk.yaz("KASA yazılamadı: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * site is the lowercased key, gizli is sifrele's JSON, oz is its digest, and zaman is in epoch
     * milliseconds.
     */
    data class Parola(val site: String, val hesap: String, val gizli: String, val oz: String, val zaman: Long)

    /**
     * Holds no readable full number: only the last four digits, the wrapped value and its digest.
     */
    data class Kart(
        val kimlik: String, val tur: String, val son4: String, val sahip: String,
        val ay: Int, val yil: Int, val gizli: String, val oz: String, val zaman: Long,
    ) {
        /**
         * Computed on every access and never written to the file by yaz.
         */
        val ad get() = KasaMantik.kartAdi(tur, son4)
        val gecmis get() = KasaMantik.gecmis(ay, yil)
    }
}
