/*
 * The app's language and its texts. Every text a user sees goes through L: it is written in
 * Turkish in the code, and when the page's <html lang> (Kabuk calls Dil.ayarla after each load)
 * is English, L gives its English version from the table below. {ad} in a text is filled with
 * the value given for "ad".
 */
package eu.soltevo.atlastelefon

/** Metni geçerli dilde verir, {ad} yerlerini doldurur. */
fun L(metin: String, vararg degerler: Pair<String, Any?>): String {
    var s = if (Dil.kod == "en") Dil.ingilizce[metin] ?: metin else metin
    for ((ad, deger) in degerler) s = s.replace("{$ad}", deger.toString())
    return s
}

object Dil {
    /** Geçerli dil: "tr" ya da "en". Sayfa bir dil bildirene kadar Türkçe. */
    @Volatile var kod = "tr"; private set

    /** Sayfanın <html lang> değeri; boş ya da bilinmeyen bir değer dili değiştirmez. */
    fun ayarla(lang: String) {
        when (lang.trim().lowercase().substringBefore('-').substringBefore('_')) {
            "en" -> kod = "en"
            "tr" -> kod = "tr"
        }
    }

    /** Her L metninin İngilizcesi. */
    val ingilizce = mapOf(
        "Arama bitirildi." to "The call was ended.",
        "Arama izni verilmedi ({neden})." to "Permission to call wasn't given ({neden}).",
        "Aranacak numara geçersiz." to "The number to call is invalid.",
        "Atlas şu an başka bir aramada." to "Atlas is on another call right now.",
        "Arama için izin gerekiyor." to "Calling needs permission.",
        "Atlas arıyor." to "Atlas is calling.",
        "Atlas bir arama yapmak istiyor" to "Atlas wants to make a call",
        "İzin vermek için dokun." to "Tap to allow.",
        "Otomatik başlatmayı aç, sonra geri dön." to "Turn on autostart, then come back.",
        "Listede Atlas Telefon'u bulup aç, sonra geri dön." to "Find Atlas Telefon in the list and turn it on, then come back.",
        "Pil ayarını Kısıtlama yok yap, sonra geri dön." to "Set the battery setting to Unrestricted, then come back.",
        "Atlas açık" to "Atlas is on",
        "Atlas seni dinliyor." to "Atlas is listening to you.",
        "Mikrofon, uygulama açılınca gelir." to "The microphone comes on when you open the app.",
        "Kapat" to "Close",
        "Atlas bildirimleri" to "Atlas notifications",
        "Arama izni" to "Call permission",
        "Güncelleme" to "Update",
        "Atlas'a ulaşılamadı. İnternet bağlantını kontrol et." to "Couldn't reach Atlas. Check your internet connection.",
        "Kod geçersiz ya da süresi dolmuş." to "The code is invalid or has expired.",
        "Atlas {kod} döndü." to "Atlas returned {kod}.",
        "Atlas'a ulaşılamadı. Telefonda Tailscale açık mı?" to "Couldn't reach Atlas. Is Tailscale running on the phone?",
        "Atlas'a ulaşılamadı. Bilgisayarındaki Atlas açık mı?" to "Couldn't reach Atlas. Is Atlas running on your computer?",
        "Atlas'a bağlı değil." to "Not connected to Atlas.",
        "Atlas hattı henüz kurulmamış." to "The Atlas line isn't set up yet.",
        "Atlas hattına ulaşılamadı ({kod})." to "Couldn't reach the Atlas line ({kod}).",
        "Atlas'a ulaşılamadı." to "Couldn't reach Atlas.",
        "Atlas güncellemesi var" to "An Atlas update is available",
        "Sürüm {kod} hazır. Kurmak için dokun." to "Version {kod} is ready. Tap to install.",
        "Sürüm {kod} hazır. Şimdi kurulsun mu?" to "Version {kod} is ready. Install it now?",
        "Kur" to "Install",
        "Sonra" to "Later",
        "Güncelleme kurulamadı: {neden}" to "Couldn't install the update: {neden}",
        "Atlas'a bağlanıyor…" to "Connecting to Atlas…",
        "Kodu yeniden okut" to "Scan the code again",
        "Atlas'a ulaşılamıyor" to "Can't reach Atlas",
        "Bilgisayarındaki Atlas açık mı? Birkaç saniyede bir yeniden deneniyor." to "Is Atlas running on your computer? Trying again every few seconds.",
        "Telefonda Tailscale açık mı? Birkaç saniyede bir yeniden deneniyor." to "Is Tailscale running on the phone? Trying again every few seconds.",
        "Atlas bu telefonu artık tanımıyor. Bilgisayarındaki Atlas sayfasında “Telefonu bağla”ya dokun." to "Atlas no longer knows this phone. On the Atlas page on your computer, tap “Connect phone”.",
        "Bilgisayarındaki Atlas sayfasında “Telefonu bağla”ya dokun ve kodu okut." to "On the Atlas page on your computer, tap “Connect phone” and scan the code.",
        "Atlas" to "Atlas",
        "Kayıtlar yalnızca bu telefonda, şifreli durur; değerleri Atlas görmez. Ekran kilidini kaldırırsan okunamaz olur." to "Entries are kept encrypted on this phone only; Atlas never sees their values. If you remove the screen lock, they can't be read any more.",
        "{ad} için kayıtlı parola silinsin mi?" to "Delete the saved password for {ad}?",
        "{site} için kayıtlı parolanı görmek" to "To see your saved password for {site}",
        "{ad} silinsin mi?" to "Delete {ad}?",
        "Kayıtlı parolalarını ve kartlarını görmek için" to "To see your saved passwords and cards",
        "Hesap" to "Account",
        "Parola" to "Password",
        "Parolayı göster" to "Show password",
        "Hesap adını ya da parolayı düzelt." to "Edit the account name or the password.",
        "Kaydet" to "Save",
        "Vazgeç" to "Cancel",
        "Kartın üzerindeki ad" to "Name on card",
        "AA/YY" to "MM/YY",
        "Kartın üzerindeki adı ya da son kullanma tarihini düzelt. Numara değişmez; yeni kart için kart ekle." to "Edit the name on the card or the expiry date. The number can't be changed; for a new card, add a card.",
        "Son kullanma tarihi AA/YY biçiminde olmalı." to "The expiry date must be in MM/YY form.",
        "Kart kaydedilemedi." to "Couldn't save the card.",
        "Telefonun güvenli deposundan silinir, geri alınamaz." to "It is deleted from the phone's secure storage and can't be restored.",
        "Sil" to "Delete",
        "Kart numarası" to "Card number",
        "Güvenlik kodu (CVC) saklanmaz; ödemede sen girersin." to "The security code (CVC) isn't stored; you enter it when you pay.",
        "Kart ekle" to "Add card",
        "Kart numarası geçerli değil." to "The card number isn't valid.",
        "Dosya okunamadı." to "Couldn't read the file.",
        "{alinan} parola alındı, {atlanan} kayıt atlandı." to "Passwords imported: {alinan}. Entries skipped: {atlanan}.",
        "Dosyada parolalar açık yazılı. Silmeni öneririm." to "The file holds the passwords in plain text. I suggest you delete it.",
        "Parolaları içe aktar" to "Import passwords",
        "Tamam" to "OK",
        "Dosyayı sil" to "Delete file",
        "Zaman aşımı ({asama})." to "Timed out ({asama}).",
        "Atlas hattının numarası alınıyor." to "Getting the Atlas line's number.",
        "Atlas hattı aranıyor." to "Calling the Atlas line.",
        "Arama yapılamadı ({hata})." to "Couldn't place the call ({hata}).",
        "Atlas hattı kapandı." to "The Atlas line hung up.",
        "Aranan kişi kapattı." to "The other person hung up.",
        "Aranan kişi aranıyor." to "Calling the other person.",
        "Görüşmeler birleştiriliyor." to "Merging the calls.",
        "Atlas görüşmede." to "Atlas is on the call.",
        "Bu bir Atlas kodu değil. Bilgisayarındaki Atlas sayfasında “Telefonu bağla”ya dokun." to "This isn't an Atlas code. On the Atlas page on your computer, tap “Connect phone”.",
        "Kodu yeniden göster." to "Show the code again.",
        "Atlas'ın araması için bir kez onay" to "One-time approval for Atlas calls",
        "Atlas'ın senin istediğin aramayı yönetebilmesi için Android bir kez onay istiyor. Sonraki pencerelerde izin ver.\n\nTelefon uygulaman değişmez. Pencere \"saat\" diyebilir; saat gerekmez." to "Android asks once for approval so that Atlas can manage the calls you ask for. Allow it in the next windows.\n\nYour phone app stays the same. The window may mention a \"watch\"; no watch is needed.",
        "Devam" to "Continue",
        "Arka plan izinleri verilmedi: uygulama kapalıyken Atlas seni duymayabilir." to "Background permissions weren't given: Atlas may not hear you while the app is closed.",
        "Bilgisayarında Atlas sayfasını aç, “Telefonu bağla”ya dokun ve kodu buraya göster." to "Open the Atlas page on your computer, tap “Connect phone” and show the code here.",
        "Kamera açılamadı. Bilgisayarındaki kodu telefonun kendi kamerasıyla da okutabilirsin." to "Couldn't open the camera. You can also scan the code on your computer with the phone's own camera.",
        "Kod okumak için kamera izni gerekiyor. Bilgisayarındaki kodu telefonun kendi kamerasıyla da okutabilirsin." to "Scanning the code needs camera permission. You can also scan the code on your computer with the phone's own camera.",
        "süresi geçmiş" to "expired",
        "Kayıtlı kart, cihaz doğrulamasıyla" to "Saved card, with device verification",
        "(adsız hesap)" to "(no account name)",
        "Kayıtlı parola, cihaz doğrulamasıyla" to "Saved password, with device verification",
        "{site} için kayıtlı parolanı kullanmak" to "To use your saved password for {site}",
        "Kayıtlı parola okunamadı." to "Couldn't read the saved password.",
        "{site} için kayıtlı kartını ({kart}) kullanmak" to "To use your saved card ({kart}) on {site}",
        "Kayıtlı kart okunamadı." to "Couldn't read the saved card.",
        "Kayıtlı kartını ({kart}) güncelleyeyim mi?" to "Update your saved card ({kart})?",
        "Bu kartı ({kart}) telefonun güvenli deposuna kaydedeyim mi?" to "Save this card ({kart}) in the phone's secure storage?",
        "{site} için kayıtlı parolayı güncelleyeyim mi?" to "Update the saved password for {site}?",
        "{site} için parolayı telefonun güvenli deposuna kaydedeyim mi?" to "Save the password for {site} in the phone's secure storage?",
        "Bu sitede sorma" to "Don't ask on this site",
        "Şimdi değil" to "Not now",
        "Güncelle" to "Update",
    )
}
