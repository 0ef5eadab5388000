/*
 * Keeps a capped in-memory list of recent log lines, appends each line to a file, and separately
 * collects the lines written since the last kopruBasla for a bridge timing report. yaz stamps each
 * line with the time and, once a bridge start exists, the elapsed milliseconds. It then updates
 * both deques under the satirlar lock, appends to the file, mirrors the text to logcat and
 * notifies listeners on the main thread. File output begins only after baslat; before that, lines
 * live in memory only.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Küçük günlük defteri; bellekte son satırları tutar ve dosyaya da yazar.
 * Dosya: getExternalFilesDir(null)/atlas-telefon.log (yoksa filesDir).
 */
object Gunluk {

    private const val MAX_EKRAN = 400
    private val bicim = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val satirlar = ArrayDeque<String>()
    private val dinleyiciler = ArrayList<() -> Unit>()
    private val ana = Handler(Looper.getMainLooper())
    private var dosya: File? = null

    fun baslat(ctx: Context) {
        if (dosya != null) return
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // filesDir is used instead.
        val klasor = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        dosya = File(klasor, "atlas-telefon.log")
    }

    fun dosyaYolu(): String = dosya?.absolutePath ?: "(henüz yok)"

    // ───────── Köprü süre ölçümü ─────────

    /** Köprü sırasında en çok kaç satır tutulur. */
    private const val MAX_KOPRU = 600

    /** Son köprü denemesinin başlangıç zamanı (0 = köprü başlamadı). Satırlar buna göre
     *  geçen süreyle damgalanır. */
    @Volatile var kopruBaslangic = 0L
        private set

    /** Köprü başladıktan sonra yazılan satırlar; ekran günlüğünün sınırından bağımsızdır. */
    private val kopruSatirlari = ArrayDeque<String>()

    /** Bir köprülemenin başladığını işaretle — o ana kadarki köprü satırları silinir. */
    fun kopruBasla() {
        kopruBaslangic = System.currentTimeMillis()
        // kopruSatirlari is guarded by the same satirlar lock as the screen lines.
        synchronized(satirlar) { kopruSatirlari.clear() }
    }

    /** Köprü başladıktan sonra yazılan satırlar. */
    fun kopruMetni(): List<String> = synchronized(satirlar) { kopruSatirlari.toList() }

    /**
     * Köprü damgası varken tarih-saatin arkasına "[+   123 ms]" biçiminde köprü
     * başlangıcından beri geçen süreyi koyar. Köprü yoksa satır düz geçer.
     */
    fun yaz(metin: String) {
        val simdi = System.currentTimeMillis()
        // Example: a bridge that started 123 ms ago gives " [+   123 ms]", with the number
        // right-aligned in six places.
        val fark = if (kopruBaslangic > 0L) " [+%6d ms]".format(Locale.US, simdi - kopruBaslangic) else ""
        // SimpleDateFormat is not thread-safe, and yaz is called from several threads.
        val satir = synchronized(bicim) { bicim.format(Date(simdi)) } + fark + "  " + metin
        synchronized(satirlar) {
            satirlar.addLast(satir)
            // Writing the 401st line drops the oldest, so the screen keeps the last 400.
            while (satirlar.size > MAX_EKRAN) satirlar.removeFirst()
            // Only kopruBasla sets kopruBaslangic, so after the first bridge every later line is
            // also collected here.
            if (kopruBaslangic > 0L) {
                kopruSatirlari.addLast(satir)
                while (kopruSatirlari.size > MAX_KOPRU) kopruSatirlari.removeFirst()
            }
        }
        // File errors are dropped silently; the in-memory copy still holds the line.
        try { dosya?.appendText(satir + "\n") } catch (e: Exception) {}
        Log.i("AtlasTelefon", metin)
        // Listeners run on the main thread over a copy, so a listener may call birak while the
        // list is being iterated.
        ana.post { dinleyiciler.toList().forEach { it() } }
    }

    fun metin(): String = synchronized(satirlar) { satirlar.joinToString("\n") }

    /** Dosyanın tamamı; dosya yoksa ya da okunamazsa bellekteki satırlar. */
    fun dosyaMetni(): String = try { dosya?.readText() ?: metin() } catch (e: Exception) { metin() }

    fun temizle() {
        synchronized(satirlar) { satirlar.clear() }
        // Empties the file and the screen lines, but leaves the bridge lines in place.
        try { dosya?.writeText("") } catch (e: Exception) {}
        ana.post { dinleyiciler.toList().forEach { it() } }
    }

    /**
     * Duplicates are not filtered out: adding one function twice makes it run twice, and birak
     * removes one occurrence.
     */
    fun dinle(f: () -> Unit) { dinleyiciler += f }
    fun birak(f: () -> Unit) { dinleyiciler -= f }
}
