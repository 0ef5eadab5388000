/*
 * Keeps one WebView alive for the whole process to show the paired server's page, and moves it
 * between the visible activity and the application context through a MutableContextWrapper, so the
 * page is not reloaded when the activity comes or goes. tak and cikar attach and detach the view.
 * baglanVeYukle chooses the address: a test address, the stored server, or a local proxy opened on
 * a worker thread. sayfayiAc then loads that address, and onPageFinished sets sayfaHazir, which
 * gates nearly every injected script. The native side drives the page by evaluating JavaScript
 * snippets, and the page calls back through KopruJS, which it sees as AtlasTelefon. Shared state
 * lives in this object and is changed on the main thread, with workers posting results through
 * ana.
 */
package eu.soltevo.atlastelefon

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Atlas sayfasını gösteren tek WebView'i tutar: etkinlik açıkken ekranda, kapalıyken
 * ekransız (uygulama bağlamıyla, [sarmal] üzerinden) yaşar. Etkinlik yalnızca yüzeyi
 * takar ya da çıkarır; yüzey yıkılıp yeniden kurulmaz.
 * Sayfa yalnızca eşleşilmiş sunucunun adresinde gezinir; başka adresler dış tarayıcıda açılır.
 */
object Kabuk {

    /**
     * Set by hazirla or tak, and read by almost every member, so one of those two must run before
     * anything else here.
     */
    private lateinit var uyg: Context
    /**
     * Weak, so a finished activity can be collected while this object lives on. cikar compares
     * against it by identity.
     */
    private var ekran: WeakReference<MainActivity>? = null
    /**
     * Null means no view exists. Most posted work checks it first and returns when it is null.
     */
    var web: WebView? = null; private set
    /**
     * The view's context. Swapping its base between an activity and the application context lets
     * the view change owner without being recreated.
     */
    private var sarmal: MutableContextWrapper? = null

    /**
     * Rebuilt from uyg on every access, so each read sees the currently stored settings.
     */
    private val ayar get() = Ayarlar(uyg)

    /** Ekrandaki etkinlik; bitiyor ya da yok edilmişse null. */
    private fun aktif(): MainActivity? = ekran?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    /**
     * Has no trailing slash, because sayfayiAc appends one. Its host is what navigation,
     * permission and /api/tts checks compare against.
     */
    var adres: String = ""; private set
    /**
     * Set only in onPageFinished, and cleared before every load. Together with cevrimdisi it
     * decides whether scripts may be injected.
     */
    var sayfaHazir = false; private set
    /**
     * True while the unreachable notice is shown. tak uses it to start a fresh attempt.
     */
    var cevrimdisi = false; private set
    private var baglaniyor = false  // bağlantı/vekil kurulurken ikinci denemeyi engeller

    /** Sayfaya henüz iletilemeyen bildirim dokunmasının kimliği. */
    private var dokunma: String? = null
    /**
     * Wall-clock time of the stored tap. dokunmayiIlet drops the tap once more than 60 000 ms have
     * passed.
     */
    private var dokunmaT = 0L
    private var yoklamaT = 0L  // yanıt bekleyen sağlık yoklamasının zamanı; 0 = yok
    private var donukYazildi = false  // bu takılma günlüğe yazıldı mı

    /**
     * Set from outside this object. baslatmayiDene does nothing while it is false.
     */
    var izinlerTamam = false
    /**
     * When non-empty it wins over all settings: baglanVeYukle loads it directly without a pairing
     * refresh, and eslesmeGecersiz keeps the stored pairing on a 401.
     */
    var denemeAdresi: String = ""
    /**
     * Replaces the stored proxy target and turns off the first-load pairing refresh. Like
     * denemeAdresi, it protects the pairing on a 401.
     */
    var denemeDugum: String = ""

    /**
     * Sets R.gorusme, stops R.app and the stream tracks, disconnects R.src and rewrites the status
     * text. It returns 'birakildi' only if something was actually stopped, 'zaten' if nothing was,
     * and 'sayfa yok' when window.RA is missing.
     */
    private const val BIRAK_JS =
        "(function(){var R=window.RA;if(!R)return 'sayfa yok';var n=0;\n" +
        "R.gorusme=true;\n" +
        "var a=R.app;if(a){R.app=null;try{a.stop()}catch(e){}n++}\n" +
        "if(R.src){try{R.src.disconnect()}catch(e){}R.src=null}\n" +
        "var s=R.stream;if(s){R.stream=null;try{s.getTracks().forEach(function(t){t.stop()})}catch(e){}n++}\n" +
        "var st=document.getElementById('status');if(st)st.textContent='Telefon görüşmesindesin. Atlas bu telefonda dinlemiyor, görüşme bitince döner.';\n" +
        "var o=document.getElementById('orb');if(o)o.className='';\n" +
        "return n?'birakildi':'zaten'})()"

    /**
     * Clears R.gorusme and asks for the microphone again. If R.gorusme is set again before the
     * request resolves, the new tracks are stopped at once. After success or failure it resumes
     * the audio context and calls R.swap, unless R.gorusme is set or R.app exists. The string
     * returned is only 'mikrofon isteniyor', because the request is still pending at that point.
     */
    private const val GERI_JS =
        "(function(){var R=window.RA;if(!R)return 'sayfa yok';if(!R.gorusme)return 'zaten dinliyor';\n" +
        "R.gorusme=false;if(!R.ctx)return 'başlatılmamış';\n" +
        "navigator.mediaDevices.getUserMedia({audio:{echoCancellation:true,noiseSuppression:true,autoGainControl:true,channelCount:1}})\n" +
        ".then(function(s){if(R.gorusme){s.getTracks().forEach(function(t){t.stop()});return}R.stream=s;R.micError='';R.src=R.ctx.createMediaStreamSource(s)},\n" +
        "function(e){R.micError=(e&&e.message)||String(e)})\n" +
        ".then(function(){if(R.gorusme||R.app)return;try{if(R.ctx.state!=='running')R.ctx.resume()}catch(e){}R.swap()});\n" +
        "return 'mikrofon isteniyor'})()"

    /**
     * SURE becomes the duration d in seconds. The script builds a 440 Hz sine of amplitude 0.04
     * and plays it after 600 ms. It measures microphone power in dB for one second, twice: at
     * min(200, d*500) ms and at d*1000+3000 ms. Separately it logs 100 ms dB slices until
     * d*1000+3500 ms and counts the slices that were all zeros. For d=2 the windows start at 200
     * ms and 5000 ms, and the series stops after 5500 ms. Results arrive through
     * AtlasTelefon.gunluk, because they come long after the return value.
     */
    private const val DENEME_SES_JS =
        "(function(){var R=window.RA;if(!R||!R.ctx)return 'sayfa yok';var c=R.ctx,d=SURE,b=c.createBuffer(1,Math.round(c.sampleRate*d),c.sampleRate),x=b.getChannelData(0);\n" +
        "for(var i=0;i<x.length;i++)x[i]=0.04*Math.sin(2*Math.PI*440*i/c.sampleRate);\n" +
        "fetch('/api/tts?id=deneme').catch(function(){});\n" +
        "setTimeout(function(){var s=c.createBufferSource();s.buffer=b;s.connect(R.outGain||c.destination);s.start()},600);\n" +
        "function olc(ad,gec){setTimeout(function(){if(!R.src){try{AtlasTelefon.gunluk('DENEME mikrofon '+ad+': kaynak yok')}catch(e){}return}\n" +
        "var a=c.createAnalyser();a.fftSize=2048;R.src.connect(a);var v=new Float32Array(2048),t=0,k=0,iv=setInterval(function(){a.getFloatTimeDomainData(v);for(var j=0;j<v.length;j++)t+=v[j]*v[j];k+=v.length},50);\n" +
        "setTimeout(function(){clearInterval(iv);try{R.src.disconnect(a)}catch(e){}var db=k?(10*Math.log10(t/k+1e-12)).toFixed(1):'yok';\n" +
        "var tr=R.stream&&R.stream.getAudioTracks()[0];try{AtlasTelefon.gunluk('DENEME mikrofon '+ad+': '+db+' dB, iz '+(tr?tr.readyState+(tr.muted?' sessiz':''):'yok')+', bağlam '+c.state)}catch(e){}},1000)},gec)}\n" +
        "olc('çalarken',Math.min(200,d*500));olc('sustuktan sonra',d*1000+3000);\n" +
        "if(R.src){var a2=c.createAnalyser();a2.fftSize=2048;R.src.connect(a2);var v2=new Float32Array(2048),dz=[],z=0,t0=Date.now(),iv2=setInterval(function(){a2.getFloatTimeDomainData(v2);var e=0,sf=0;for(var j=0;j<v2.length;j++){e+=v2[j]*v2[j];if(v2[j]===0)sf++}\n" +
        "dz.push(Math.round(10*Math.log10(e/v2.length+1e-12)));if(sf===v2.length)z++;if(Date.now()-t0>d*1000+3500){clearInterval(iv2);try{R.src.disconnect(a2)}catch(e){}\n" +
        "try{AtlasTelefon.gunluk('DENEME mikrofon dizisi (100 ms, dB): '+dz.join(' ')+' | tam sıfır dilim '+z)}catch(e){}}},100)}\n" +
        "return 'çalıyor '+d+' sn, bağlam '+c.state})()"

    /**
     * Replaces BEKLE as plain text, so it becomes the setTimeout delay in milliseconds. With 6000
     * the output returns six seconds later unless cikisiGeriVer comes first.
     */
    const val CIKIS_BEKLE_MS = 6000L  // sayfadaki BEKLE yerine yazılır

    // Ses çıkışını yeniler: bağlamı önce "none" çıkışına alır, süre dolunca ya da
    // cikisiGeriVer çağrılınca varsayılan çıkışa geri verir.
    private const val CIKIS_JS =
        "(function(){var R=window.RA,c=R&&R.ctx;if(!c||!c.setSinkId)return 'yok';if(c.state!=='running')return 'bağlam '+c.state;\n" +
        "if(R.cikisBekle)return 'sürüyor';var T=window.AtlasTelefon,t=performance.now();function g(m){try{T.gunluk(m)}catch(e){}}\n" +
        "R.cikisGeri=function(neden){if(!R.cikisBekle)return;clearTimeout(R.cikisBekle);R.cikisBekle=0;\n" +
        "c.setSinkId('').then(function(){return c.resume()}).then(function(){g('ses çıkışı geri verildi ('+neden+', '+Math.round(performance.now()-t)+' ms sonra, bağlam '+c.state+')')},\n" +
        "function(e){try{c.resume()}catch(x){}g('ses çıkışı geri verilemedi: '+((e&&e.message)||e))})};\n" +
        "R.cikisBekle=setTimeout(function(){R.cikisGeri('süre doldu')},BEKLE);\n" +
        "c.setSinkId({type:'none'}).catch(function(e){clearTimeout(R.cikisBekle);R.cikisBekle=0;g('ses çıkışı yenilenemedi: '+((e&&e.message)||e))});\n" +
        "return 'yenileniyor'})()"

    /**
     * Wraps AudioBufferSourceNode.prototype.start once per page; window.__atlasSesKancasi blocks a
     * second install. Every start sends konusma('basladi'). __atlasSay counts each source only
     * once, and 'bitti' is sent only when the count of sources that have not ended drops to zero.
     * The script returns 'yok' if the bridge or the node type is missing.
     */
    private const val SES_KANCASI_JS =
        "(function(){if(window.__atlasSesKancasi)return 'kuruldu (zaten)';\n" +
        "var T=window.AtlasTelefon;if(!T||!T.konusma||!window.AudioBufferSourceNode)return 'yok';\n" +
        "window.__atlasSesKancasi=1;var n=0,P=AudioBufferSourceNode.prototype,ilk=P.start;\n" +
        "P.start=function(){var r=ilk.apply(this,arguments),s=this;\n" +
        "if(!s.__atlasSay){s.__atlasSay=1;n++;s.addEventListener('ended',function(){if(!s.__atlasSay)return;s.__atlasSay=0;n=Math.max(0,n-1);if(!n){try{T.konusma('bitti')}catch(e){}}})}\n" +
        "try{T.konusma('basladi')}catch(e){}return r};\n" +
        "return 'kuruldu'})()"

    /**
     * Main-thread handler. Worker threads and bridge calls post their state changes through it.
     */
    private val ana = Handler(Looper.getMainLooper())
    /**
     * Acts only while a view exists, so a retry still queued after yokEt does nothing.
     */
    private val yenidenDene = Runnable { if (web != null) baglanVeYukle() }

    /** Uygulama bağlamını bir kez alır. */
    fun hazirla(c: Context) { if (!::uyg.isInitialized) uyg = c.applicationContext }

    /** Etkinlik ekrana geldi: var olan yüzeyi ekrana taşı, yoksa kur ve bağlan. */
    fun tak(a: MainActivity, kok: FrameLayout) {
        // Refreshed on every attach, unlike hazirla, which sets it only once.
        uyg = a.applicationContext
        ekran = WeakReference(a)
        val w = web
        if (w != null) {
            // Yüzey zaten yaşıyor: sayfayı yeniden yüklemeden ekrana taşı.
            sarmal?.setBaseContext(a)
            (w.parent as? ViewGroup)?.removeView(w)
            // Clears whatever the root already holds before the existing view is added.
            kok.removeAllViews()
            kok.addView(w, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The offline notice is static, so returning to the screen starts a new attempt
            // instead of waiting for the five-second retry.
            if (cevrimdisi) baglanVeYukle()
            return
        }
        // First attach: the view is built with the activity as context and in its dark mode, and
        // ilk=true lets the pairing refresh run.
        kur(a, kok, a.koyu())
        baglanVeYukle(ilk = true)
    }

    /**
     * Etkinlik ekrandan ayrılıyor: yüzeyi ondan kopar. Uygulama kapatıldıysa ve hizmet
     * çalışıyorsa yüzey ekransız yeniden kurulur.
     */
    fun cikar(a: MainActivity) {
        // A call from an activity that is no longer the registered one is ignored, so it cannot
        // detach a newer activity's view.
        if (ekran?.get() !== a) return
        ekran = null
        val w = web ?: return
        (w.parent as? ViewGroup)?.removeView(w)
        sarmal?.setBaseContext(uyg)  // yüzey artık giden etkinliğe bağlı kalmasın
        // On a configuration change, or when the activity is only leaving the screen, the detached
        // view is kept as it is. Only a finishing activity can lead to an off-screen rebuild.
        if (!a.isFinishing || a.isChangingConfigurations) return
        // Without the running service nothing rebuilds the view, and web still holds the detached
        // view.
        if (!AtlasHizmeti.calisiyor) return
        Gunluk.yaz("SAYFA ekransız yeniden kuruluyor (uygulama kapatıldı, Atlas arka planda açık)")
        ekransizKur(w)
    }

    /** Ekransız yüzeyi kur ve bağlan; eski yüzey varsa 3 sn sonra yok edilir. */
    private fun ekransizKur(eski: WebView?) {
        // web is cleared before kur so the new view can be published. The flags are reset because
        // the new page has not loaded yet.
        web = null; sarmal = null
        sayfaHazir = false; cevrimdisi = false; baglaniyor = false; yoklamaT = 0; donukYazildi = false
        kur(uyg, null, koyuMu(uyg))
        baglanVeYukle()
        // The old view is kept for three seconds, then blanked and destroyed. Teardown errors are
        // ignored.
        if (eski != null) ana.postDelayed({
            try { eski.loadUrl("about:blank"); eski.destroy() } catch (_: Exception) {}
        }, 3000)
    }

    /** Uygulama açılmadan, arka planda yüzeyi ekransız kurar. */
    fun ekransizBaslat() {
        // Does nothing if any view, visible or off-screen, already exists.
        if (web != null) return
        Gunluk.yaz("SAYFA ekransız kuruluyor (uygulama açılmadan, arka planda)")
        ekransizKur(null)
    }

    /**
     * Reads night mode from the given context's configuration, because an off-screen rebuild has
     * no activity to ask.
     */
    private fun koyuMu(cx: Context) =
        cx.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * Posted, so it can be called from any thread. The retry is removed before yokEt so a queued
     * retry cannot act in between. The visible activity, if any, is then finished and its task
     * removed.
     */
    fun kapat() {
        ana.post { ana.removeCallbacks(yenidenDene); yokEt(); aktif()?.finishAndRemoveTask() }
    }

    /** Yüzeyi yok eder ve durumu sıfırlar. */
    fun yokEt() {
        // The view is detached from its parent and loaded with a blank page before destroy.
        web?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.loadUrl("about:blank"); it.destroy()
        }
        // Every flag is cleared so the next kur starts not ready. adres is kept.
        web = null; sarmal = null; sayfaHazir = false; cevrimdisi = false; baglaniyor = false
        yoklamaT = 0; donukYazildi = false
        // Yüzeyle birlikte Atlas'ın ses durumu da sıfırlanır.
        SesKipi.atlasSesi("sifir")
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun kur(cx: Context, kok: FrameLayout?, koyu: Boolean) {
        // Remote debugging of page contents is switched on only for debuggable builds.
        if (cx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0)
            WebView.setWebContentsDebuggingEnabled(true)

        // The view gets the wrapper rather than the raw context, so tak and cikar can retarget it
        // later.
        val sa = MutableContextWrapper(cx)
        val w = AtlasWeb(sa)
        w.setBackgroundColor(if (koyu) Color.BLACK else Color.WHITE)
        with(w.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start audio without a user tap, which it needs when running
            // off-screen.
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            // Sayfa uygulamayı bu işaretten tanır.
            userAgentString += " AtlasTelefon/${surum()}"
        }
        // Görünmezken de işleyici önemli öncelikte kalsın.
        w.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        // Istemci handles loading and navigation. Krom handles permissions, file choosers and
        // console messages.
        w.webViewClient = Istemci()
        w.webChromeClient = Krom()
        // Every page loaded in this view sees KopruJS as window.AtlasTelefon, and the injected
        // scripts call it by that name.
        w.addJavascriptInterface(KopruJS(), "AtlasTelefon")
        // kok is null for an off-screen build, so the view then has no parent.
        kok?.removeAllViews()
        kok?.addView(w, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Published only after setup is complete.
        web = w; sarmal = sa
    }

    /** Adresi belirler ve sayfayı o adreste açar. */
    fun baglanVeYukle(ilk: Boolean = false) {
        // While a connection worker runs, further calls, including retries and tak, are dropped.
        if (baglaniyor || web == null) return
        sayfaHazir = false; cevrimdisi = false
        val a = ayar
        // A test address skips all network setup, and the pairing refresh is forced off.
        if (denemeAdresi.isNotEmpty()) { adres = denemeAdresi; sayfayiAc(false); return }

        // Direct mode: the stored server address is loaded as it is.
        if (!a.gomuluAg) { adres = a.sunucu; sayfayiAc(ilk); return }

        // Gömülü ağ: bağlantı ve vekil arka planda kurulur.
        baglaniyor = true
        // No connecting notice is shown when the page is already on a local proxy address, so that
        // page stays on screen while the connection is rebuilt.
        if (adres.isEmpty() || !adres.startsWith("http://127.0.0.1"))
            bilgiGoster(L("Atlas'a bağlanıyor…"), null)
        // Settings are read here on the main thread before the worker starts. denemeDugum replaces
        // the stored target.
        val kontrol = a.agKontrol; val denemeHedef = if (denemeDugum.isEmpty()) a.agHedef else denemeDugum
        // For a proxy load, the pairing refresh runs only on a first load with no test node. The
        // fallback load uses plain ilk.
        val denemeli = ilk && denemeDugum.isEmpty(); val yedek = a.sunucu
        // The view this worker connects for; a view rebuilt meanwhile has its own worker.
        val gorunum = web
        thread {
            // The timeout depends on whether a fallback exists: 15 s when a server address is
            // stored, 40 s without one.
            val erisim = AgIstemci.baglan(uyg, kontrol, null,
                if (yedek.isNotEmpty()) 15_000L else 40_000L)
            // The proxy is opened only when baglan returns null. Any exception while opening it is
            // logged and becomes null.
            val vekilAdr = if (erisim == null) try {
                "http://127.0.0.1:${AgIstemci.vekil(uyg, denemeHedef)}"
            } catch (e: Exception) { Gunluk.yaz("AĞ vekil açılamadı: ${e.message}"); null } else null
            if (vekilAdr != null) AgIstemci.uyandir()
            // baglaniyor is cleared on the main thread, so retries and later calls are accepted
            // again.
            ana.post {
                // The view may have been torn down or replaced while the worker ran; in that case
                // the result is dropped, and the busy flag is left to the teardown or to the new
                // view's worker.
                if (web !== gorunum) return@post
                baglaniyor = false
                // Order of preference: the local proxy, then the stored server address, otherwise
                // the unreachable notice with its five-second retry.
                when {
                    vekilAdr != null -> { adres = vekilAdr; sayfayiAc(denemeli) }
                    yedek.isNotEmpty() -> {
                        Gunluk.yaz("AĞ olmadı, Tailscale yoluna düşüldü")
                        adres = yedek; sayfayiAc(ilk)
                    }
                    else -> ulasilamiyor()
                }
            }
        }
    }

    private fun sayfayiAc(ilk: Boolean) {
        // The cookie is set before loadUrl, so the first request already carries it.
        Eslesme.cerezKur(uyg, adres)
        sayfaHazir = false; cevrimdisi = false
        // adres never ends in a slash, so this always requests the root path.
        web?.loadUrl("$adres/")
        // On a first load, the settings are refreshed on a worker. A 401 from that refresh ends
        // the pairing exactly as a main-frame 401 does.
        if (ilk) {
            // Captured, so a later change to adres cannot affect the worker.
            val a = adres
            thread {
                if (Eslesme.ayariTazele(uyg, a) == 401) ana.post { eslesmeGecersiz() }
            }
        }
    }

    private fun bilgiGoster(baslik: String, alt: String?, yenidenBagla: Boolean = false) {
        // Colours follow the visible activity. With no activity the notice is light.
        val koyu = aktif()?.koyu() ?: false
        val zemin = if (koyu) "#000;color:#fff" else "#fff;color:#0a0a0a"
        val w = web ?: return
        val dil = Dil.kod
        val son = if (yenidenBagla)
            "<br><br><a href='atlastelefon://tara' style='color:inherit;opacity:.7'>${L("Kodu yeniden okut")}</a>" else ""
        // onPageFinished only accepts URLs that start with adres, and this notice is not loaded
        // under such a URL, so it never becomes ready.
        w.loadDataWithBaseURL(null,
            "<!doctype html><html lang='$dil'><meta name=viewport content='width=device-width,initial-scale=1'>" +
            "<body style='margin:0;display:grid;place-items:center;height:100vh;background:$zemin;" +
            "font:15px/1.5 system-ui,sans-serif;text-align:center;padding:24px;box-sizing:border-box'>" +
            "<div><b>$baslik</b>" + (if (alt != null) "<br><span style='opacity:.7'>$alt</span>" else "") +
            "$son</div>", "text/html", "utf-8", null)
    }

    private fun ulasilamiyor() {
        // Offline is set before the notice loads, so all script gates close at once.
        cevrimdisi = true; sayfaHazir = false
        bilgiGoster(L("Atlas'a ulaşılamıyor"),
            if (ayar.gomuluAg) L("Bilgisayarındaki Atlas açık mı? Birkaç saniyede bir yeniden deneniyor.") else L("Telefonda Tailscale açık mı? Birkaç saniyede bir yeniden deneniyor."),
            yenidenBagla = true)
        // Removing first keeps a single pending retry. For example, three errors within five
        // seconds still lead to one retry, five seconds after the last one.
        ana.removeCallbacks(yenidenDene)
        ana.postDelayed(yenidenDene, 5000)
    }

    private fun eslesmeGecersiz() {
        // Deneme adresi ya da düğümüyle çalışırken gerçek eşleşme silinmez.
        if (denemeAdresi.isNotEmpty() || denemeDugum.isNotEmpty()) {
            Gunluk.yaz("DENEME: sunucu 401 verdi; eşleşme korunuyor")
            return
        }
        Gunluk.yaz("EŞLEŞME geçersiz (401): Atlas bu cihazı tanımıyor, yeniden eşleşme isteniyor")
        // The stored pairing and the cookie are cleared before the view is destroyed. The pairing
        // screen is shown only if an activity is visible.
        ayar.eslesmeyiUnut()
        Eslesme.cerezSil()
        val a = aktif(); yokEt()
        a?.eslesmeGoster(L("Atlas bu telefonu artık tanımıyor. Bilgisayarındaki Atlas sayfasında “Telefonu bağla”ya dokun."))
    }

    /** Metni sayfa üzerinden Atlas sunucusunun tanı günlüğüne gönderir. */
    fun sunucuyaYaz(metin: String) {
        // Posted, because the view must be used on the main thread. The text is silently dropped
        // while the page is not ready.
        ana.post {
            val w = web ?: return@post
            if (!sayfaHazir || cevrimdisi) return@post
            // The text is JSON-quoted so any characters survive. The relative fetch goes to the
            // page's own origin, and the trailing 0 keeps the evaluation result a plain number.
            w.evaluateJavascript(
                "fetch('/api/diag',{method:'POST',body:JSON.stringify({text:${JSONObject.quote("TELEFON " + metin)}})}).catch(function(){});0",
                null)
        }
    }

    /** Telefon görüşmesi başladı: sayfa mikrofonu bırakır. */
    fun mikrofonuBirak() { ana.post {
        val w = web ?: return@post
        if (!sayfaHazir || cevrimdisi) return@post
        // Only 'birakildi' is logged; 'zaten' and 'sayfa yok' pass silently.
        w.evaluateJavascript(BIRAK_JS) { r ->
            if (r != null && r.contains("birakildi")) Gunluk.yaz("SAYFA mikrofonu bıraktı, bağlantıyı kapattı")
        }
    } }

    /** Telefon görüşmesi bitti: sayfa dinlemeye döner. */
    fun mikrofonuGeriAl() { ana.post {
        val w = web ?: return@post
        if (!sayfaHazir || cevrimdisi) return@post
        // Logs the immediate result only. The microphone outcome arrives later, in R.micError.
        w.evaluateJavascript(GERI_JS) { r -> Gunluk.yaz("SAYFA dinlemeye dönüş: " + r) }
    } }

    /** Sayfanın ses çıkışını yeniler; CIKIS_BEKLE_MS sonra kendiliğinden geri verilir. */
    fun cikisiYenile() { ana.post {
        val w = web ?: return@post
        if (!sayfaHazir || cevrimdisi) return@post
        // BEKLE is replaced as text. Any result other than 'yenileniyor' is logged: 'yok',
        // 'sürüyor', a context state, or null.
        w.evaluateJavascript(CIKIS_JS.replace("BEKLE", CIKIS_BEKLE_MS.toString())) { r ->
            if (r == null || !r.contains("yenileniyor"))
                Gunluk.yaz("SES ÇIKIŞI yenilenmedi: $r")
        }
    } }

    /** Bekleyen ses çıkışı yenilemesini süre dolmadan geri verir. */
    fun cikisiGeriVer(neden: String) {
        ana.post {
            // Not gated by sayfaHazir, so it also runs during a load. The script itself checks
            // whether a refresh is pending.
            val w = web ?: return@post
            w.evaluateJavascript(
                "(function(){var R=window.RA;if(R&&R.cikisBekle&&R.cikisGeri){R.cikisGeri(${JSONObject.quote(neden)});return 'geri'}return 'yok'})()",
                null)
        }
    }

    /** Tanı: sayfada deneme sesi çalar, mikrofon seviyesini ölçüp günlüğe yazar. */
    fun denemeSes(saniye: Double) { ana.post {
        val w = web ?: return@post
        // SURE is replaced with Double.toString, so 1.5 becomes "1.5" and 2.0 becomes "2.0", both
        // valid JavaScript numbers. This call is not gated by sayfaHazir either.
        w.evaluateJavascript(DENEME_SES_JS.replace("SURE", saniye.toString())) { r ->
            Gunluk.yaz("DENEME ses: $r")
        }
    } }

    /**
     * Sağlık yoklaması: sayfaya "1" değerlendirtir. 10 sn yanıt gelmezse zamanlayıcılar
     * yeniden başlatılır; 90 sn yanıt gelmezse ve ekran yoksa yüzey ekransız yeniden kurulur.
     */
    fun yokla() {
        val w = web ?: return
        // A page that is not ready clears the probe, so slow loading is never counted as a stall.
        if (!sayfaHazir || cevrimdisi) { yoklamaT = 0; return }
        val simdi = SystemClock.elapsedRealtime()
        // A probe is still pending, so its age is checked and no second probe is sent.
        if (yoklamaT != 0L) {
            val sn = (simdi - yoklamaT) / 1000
            // Example: a probe sent at t and checked at t+12 s gives sn=12. That is logged once
            // and timers are resumed, and donukYazildi blocks repeats until a reply arrives.
            if (sn >= 10 && !donukYazildi) {
                donukYazildi = true
                Gunluk.yaz("SAYFA $sn sn'dir cevap vermiyor (donmuş olabilir); zamanlayıcılar yeniden başlatılıyor")
                w.onResume(); w.resumeTimers()
            }
            // Rebuilds only with no visible activity and the service running. Example: a probe
            // sent at 0 and checked at 95 s triggers ekransizKur, which resets yoklamaT to 0.
            if (sn >= 90 && aktif() == null && AtlasHizmeti.calisiyor) {
                Gunluk.yaz("SAYFA $sn sn cevap vermedi; ekransız yeniden kuruluyor")
                ekransizKur(w)
            }
            return
        }
        // The timestamp also identifies the probe.
        yoklamaT = simdi
        w.evaluateJavascript("1") {
            // A reply counts only if its probe is still current. After a rebuild or a newer probe,
            // the old reply is ignored.
            if (yoklamaT == simdi) {
                yoklamaT = 0
                // Recovery is reported both to the local log and to the server, with the time
                // since the probe was sent.
                if (donukYazildi) {
                    donukYazildi = false
                    val m = "sayfa ${(SystemClock.elapsedRealtime() - simdi) / 1000} sn cevap vermemişti, yeniden canlı"
                    Gunluk.yaz("SAYFA $m")
                    sunucuyaYaz(m)
                }
            }
        }
    }

    /** Bildirime dokunuldu: bildirimi kaldır, dokunmayı sayfaya ilet. */
    fun bildirimeDokunuldu(id: String) {
        Gunluk.yaz("BİLDİRİME dokunuldu ($id)")
        Seslenme.kaldir(uyg, id)
        // Only the latest tap is kept. A new tap replaces one not yet delivered and restarts the
        // one-minute window.
        dokunma = id; dokunmaT = System.currentTimeMillis()
        dokunmayiIlet()
    }

    /**
     * One shared Runnable, so removeCallbacks can drop any queued retry before another is
     * scheduled.
     */
    private val dokunmaTekrar = Runnable { dokunmayiIlet() }

    /** Dokunmayı sayfa hazır olunca iletir; saniyede bir yeniden dener, bir dakika sonra vazgeçer. */
    private fun dokunmayiIlet() {
        val id = dokunma ?: return
        // Keeps at most one retry queued.
        ana.removeCallbacks(dokunmaTekrar)
        // Example: a tap at T on a page that never becomes ready is retried every second, and
        // dropped with a warning on the first attempt after T+60 000 ms.
        if (System.currentTimeMillis() - dokunmaT > 60_000) {
            dokunma = null; Gunluk.yaz("UYARI dokunma sayfaya iletilemedi"); return
        }
        val w = web
        // onPageFinished also calls this method, so delivery happens as soon as the page loads
        // rather than only on the next one-second retry.
        if (w == null || !sayfaHazir || cevrimdisi) { ana.postDelayed(dokunmaTekrar, 1000); return }
        w.evaluateJavascript(
            "window.atlasBildirimDokunuldu?atlasBildirimDokunuldu(${JSONObject.quote(id)}):'yok'") { r ->
            if (r != null && r.contains("ok") && r != "\"yok\"") {
                dokunma = null
                Gunluk.yaz("BİLDİRİM dokunması sayfaya iletildi (${System.currentTimeMillis() - dokunmaT} ms)")
            } else ana.postDelayed(dokunmaTekrar, 1000)
        }
    }

    /** İzinler tamam ve sayfa hazırsa sayfadaki başlatma düğmesine basar. */
    fun baslatmayiDene() {
        // Clicks the start button only while it is visible. A hidden or absent button returns
        // 'zaten'.
        if (!izinlerTamam || !sayfaHazir || cevrimdisi) return
        web?.evaluateJavascript(
            "(function(){var b=document.getElementById('start');if(b&&!b.hidden){b.click();return 'basladi'}return 'zaten'})()") { r ->
            Gunluk.yaz("SAYFA başlatma: $r")
        }
    }

    /** Sayfadaki bir işlevi varsa çağırır; hata sessizce yutulur. */
    fun sayfayaCagir(ad: String, arg: String) {
        // ad and arg are pasted in as raw script text, so arg must already be valid JavaScript,
        // such as a JSON-quoted string. Nothing is called when window[ad] is falsy.
        val w = web ?: return
        try { w.evaluateJavascript("window.$ad && window.$ad($arg)", null) }
        catch (_: Exception) {}
    }

    /**
     * Public access to aktif; null when no usable activity is on screen.
     */
    fun ekran() = aktif()

    /**
     * The page calls these methods on a WebView background thread, not the main thread. durum
     * therefore goes through anaIs, and kopruBitir posts.
     */
    @Suppress("unused")  // yöntemleri sayfadaki JS çağırır
    private class KopruJS {
        @JavascriptInterface
        fun surum(): String = Kabuk.surum()
        @JavascriptInterface
        fun cihazAdi(): String = Kabuk.cihazAdi()
        // Built on the main thread with a three-second cap. If the cap is hit, the page receives
        // "{}".
        @JavascriptInterface
        fun durum(): String = Kabuk.anaIs { JSONObject()
                .put("asama", Kopru.asama.name).put("mesaj", Kopru.sonMesaj)
                .put("varsayilan_arama", Kabuk.varsayilanMi())
                .put("arama_eslikcisi", Eslikci.izinli(Kabuk.uyg))
                .put("izinler", Kabuk.izinOzeti())
                .put("hizmet", AtlasHizmeti.calisiyor)
                .toString() } ?: "{}"
        @JavascriptInterface
        fun arama(json: String) { Arama.gorev(Kabuk.uyg, json) }
        @JavascriptInterface
        fun aramaBitir(id: String) { Arama.hazirla(Kabuk.uyg); Arama.bitir(id) }
        // Posted, so bitir runs on the main thread.
        @JavascriptInterface
        fun kopruBitir() { ana.post { Kopru.bitir("sayfa bitirdi") } }
        /** Bildirim gösterir; t, milisaniye olarak iletilir. */
        @JavascriptInterface
        fun bildirim(id: String, baslik: String, metin: String, genel: String, t: Double) {
            // Page numbers arrive as doubles. toLong drops any fraction.
            Seslenme.goster(Kabuk.uyg, id, baslik, metin, genel, t.toLong())
        }
        @JavascriptInterface
        fun bildirimKaldir(id: String) { Seslenme.kaldir(Kabuk.uyg, id) }

        /** Sayfanın kendi ses çalışı başladı ya da bitti ("basladi"/"bitti"). */
        @JavascriptInterface
        fun konusma(isaret: String) {
            // Any other value is ignored, so the page can push only these two states into SesKipi.
            if (isaret == "basladi" || isaret == "bitti") SesKipi.atlasSesi(isaret)
        }

        @JavascriptInterface
        fun gunluk(metin: String) {
            // Each line from the page is cut to 400 characters.
            Gunluk.yaz("SAYFA ${metin.take(400)}")
        }

        /** Sayfa yeni sürüm kodunu bildirir. */
        @JavascriptInterface
        fun guncelleme(kod: String) { Guncelleme.haber(Kabuk.uyg, kod.toLongOrNull() ?: 0L) }

        @JavascriptInterface
        fun tarayici(json: String) {
            TarayiciPanel.ac(json)
        }

        @JavascriptInterface
        fun kasa(json: String) { KasaAyar.isle(json) }
    }

    /** İşi ana iş parçacığında çalıştırır; başka iş parçacığından en çok 3 sn bekler. */
    private fun <T> anaIs(f: () -> T): T? {
        // On the main thread f runs directly, since posting and then waiting would block the very
        // thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return f()
        var r: T? = null
        val latch = CountDownLatch(1)
        ana.post { try { r = f() } finally { latch.countDown() } }
        // After three seconds the caller stops waiting and gets null, even if f runs later.
        latch.await(3, TimeUnit.SECONDS)
        return r
    }

    /**
     * The same debuggable-flag test that kur uses.
     */
    fun hataAyiklama(): Boolean = (uyg.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun varsayilanMi(): Boolean {
        val t = uyg.getSystemService(TelecomManager::class.java)
        // With no TelecomManager the comparison is false.
        return t?.defaultDialerPackage == uyg.packageName
    }

    private fun izinDurumu(p: String) =
        if (uyg.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) "var" else "yok"

    /**
     * A space-separated summary of key=value pairs. The bildirim entry appears only on API 33 and
     * above, where notifications need a runtime permission.
     */
    fun izinOzeti(): String = "mikrofon=${izinDurumu(Manifest.permission.RECORD_AUDIO)} " +
        "arama=${izinDurumu(Manifest.permission.CALL_PHONE)} " +
        "rehber=${izinDurumu(Manifest.permission.READ_CONTACTS)} " +
        "telefon_durumu=${izinDurumu(Manifest.permission.READ_PHONE_STATE)} " +
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            "bildirim=${izinDurumu(Manifest.permission.POST_NOTIFICATIONS)} " else "") +
        "varsayılan_arama=${if (varsayilanMi()) "evet" else "hayır"} " +
        "arama_eşlikçisi=${if (Eslikci.izinli(uyg)) "var" else "yok"} " +
        "pil_muaf=${if (pilMuaf()) "evet" else "hayır"}"

    /** Uygulama pil optimizasyonundan muaf mı. */
    fun pilMuaf(): Boolean =
        uyg.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(uyg.packageName) == true

    /** Telefonun adı: kullanıcının verdiği ad, pazarlama adı ya da üretici+model; en çok 40 karakter. */
    fun cihazAdi(): String {
        // Empty text, the text "null", or a name equal to Build.MODEL (ignoring case) counts as
        // missing, so the next source is tried.
        fun temiz(ad: String?): String? = ad?.trim()
            ?.takeIf { it.isNotEmpty() && it != "null" && !it.equals(Build.MODEL, true) }
        val cr = uyg.contentResolver
        // Sources are tried in order: the global device name, the bluetooth name, the
        // marketing-name system property read by reflection, then manufacturer plus model. Each
        // read is wrapped, so a failure just falls through to the next.
        temiz(runCatching { Settings.Global.getString(cr, "device_name") }.getOrNull())?.let { return it.take(40) }
        temiz(runCatching { Settings.Secure.getString(cr, "bluetooth_name") }.getOrNull())?.let { return it.take(40) }
        temiz(runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java).invoke(null, "ro.product.marketname") as? String
        }.getOrNull())?.let { return it.take(40) }
        // The manufacturer is capitalised and left out if the model already begins with it. For
        // example, "acme" with "X1" gives "Acme X1", and "acme" with "Acme One" gives "Acme One".
        val uretici = (Build.MANUFACTURER ?: "").replaceFirstChar { it.uppercase() }
        val model = Build.MODEL ?: ""
        return (if (model.startsWith(uretici, true)) model else "$uretici $model").trim().take(40)
    }

    /**
     * Empty when the package info cannot be read or versionName is null.
     */
    fun surum(): String = runCatching {
        uyg.packageManager.getPackageInfo(uyg.packageName, 0).versionName
    }.getOrNull() ?: ""

    private class Istemci : WebViewClient() {
        /**
         * Runs on a background thread for every resource request, so it only inspects requests and
         * never blocks or replaces them.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val yol = request.url
            // Atlas'ın seslendirme isteği: ses kipine hazır sinyali.
            if (yol.path == "/api/tts" && adres.isNotEmpty() && yol.host == Uri.parse(adres).host)
                SesKipi.atlasSesi("hazir")
            return null  // hiçbir istek engellenmez
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Bilgi sayfasındaki "Kodu yeniden okut" bağlantısı.
            if (request.url.scheme == "atlastelefon" && request.url.host == "tara") {
                ana.removeCallbacks(yenidenDene)
                Gunluk.yaz("EŞLEŞME kullanıcı yeniden okutmak istedi")
                val a = aktif(); yokEt()
                a?.eslesmeGoster(L("Bilgisayarındaki Atlas sayfasında “Telefonu bağla”ya dokun ve kodu okut."))
                return true
            }
            // Atlas'ın kendi adresi sayfada kalır, diğerleri sistem tarayıcısında açılır.
            if (request.url.host == Uri.parse(adres).host) return false
            // NEW_TASK is needed because uyg is an application context. If no app can open the
            // link, the error is ignored and true is still returned, so the view never follows it.
            try {
                uyg.startActivity(Intent(Intent.ACTION_VIEW, request.url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
            return true
        }
        override fun onPageFinished(view: WebView, url: String?) {
            // Yalnızca Atlas adresindeki sayfa yüklenince.
            if (url == null || adres.isEmpty() || !url.startsWith(adres)) return
            // A load that finishes after an error has set offline does not undo that state.
            if (cevrimdisi) return
            sayfaHazir = true
            // Sound state is reset on every fresh page load.
            SesKipi.atlasSesi("sifir")
            // Uygulamanın dili sayfanın <html lang> değerine uyar.
            view.evaluateJavascript("document.documentElement.lang") { r ->
                Dil.ayarla(r?.trim('"') ?: "")
            }
            // Sayfanın ses çalışını "basladi"/"bitti" olarak köprüye bildiren kanca.
            view.evaluateJavascript(SES_KANCASI_JS) { r ->
                if (r == null || !r.contains("kuruldu"))
                    Gunluk.yaz("SAYFA ses kancası: $r")
            }
            val agBilgi = if (ayar.gomuluAg && adres.startsWith("http://127.0.0.1"))
                " (gömülü ağ, ${AgIstemci.yol().ifEmpty { "yol bilinmiyor" }})" else ""
            Gunluk.yaz("SAYFA yüklendi$agBilgi")
            // Both are called after sayfaHazir is set, because each of them checks it.
            baslatmayiDene()
            dokunmayiIlet()
        }
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, cevap: WebResourceResponse) {
            // Errors on subresources are ignored.
            if (!request.isForMainFrame) return
            Gunluk.yaz("SAYFA HTTP ${cevap.statusCode}")
            // Posted, because eslesmeGecersiz destroys the very view that is calling back.
            if (cevap.statusCode == 401) ana.post { eslesmeGecersiz() }
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, e: WebResourceError) {
            if (!request.isForMainFrame) return
            Gunluk.yaz("SAYFA yüklenemedi: ${e.errorCode} ${e.description}")
            // Gömülü ağda çekirdeğin günlüğü de yazılır.
            if (ayar.gomuluAg) thread { AgIstemci.cekirdekGunlugunuYaz("sayfa yüklenemedi") }
            // Any main-frame load error shows the notice and starts the five-second retry loop.
            ulasilamiyor()
        }
        override fun onRenderProcessGone(view: WebView, d: RenderProcessGoneDetail): Boolean {
            Gunluk.yaz("SAYFA işlemcisi kapandı (çöktü=${d.didCrash()}); sayfa yeniden kuruluyor")
            // Callbacks from an older, already replaced view are ignored.
            if (web === view) {
                val a = aktif()
                // Ekran varsa orada, yoksa hizmet çalışıyorsa ekransız yeniden kurulur.
                if (a != null) { yokEt(); a.webGoster() }
                else if (AtlasHizmeti.calisiyor) {
                    (view.parent as? ViewGroup)?.removeView(view)
                    // The new view is built and published before the old one is destroyed.
                    ekransizKur(null)
                    try { view.destroy() } catch (_: Exception) {}
                } else yokEt()
            }
            // Returning true tells WebView the crash was handled, so the app process is not
            // killed.
            return true  // uygulama süreci sürsün
        }
    }

    private class Krom : WebChromeClient() {
        /**
         * Checks run in order: the origin host must match adres and audio capture must be
         * requested, and any call in progress means denial. With RECORD_AUDIO granted, the request
         * is granted at once. Otherwise it goes to the visible activity, or is denied when none
         * exists.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            ana.post {
                val bizim = adres.isNotEmpty() && request.origin?.host == Uri.parse(adres).host
                // Only audio capture is ever granted, so a request for audio and video gets audio
                // only.
                val istenen = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                if (!bizim || !istenen) {
                    Gunluk.yaz("SAYFA izin isteği reddedildi: ${request.resources.joinToString()} ${request.origin}")
                    request.deny(); return@post
                }
                // Telefon görüşmesi sürerken mikrofon verilmez.
                if (Gorusme.mesgul) {
                    Gunluk.yaz("SAYFA mikrofon isteği reddedildi (telefonda görüşme var)")
                    request.deny(); return@post
                }
                if (uyg.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    Gunluk.yaz("SAYFA mikrofon izni verildi")
                } else aktif()?.mikrofonIste(request) ?: request.deny()
            }
        }

        override fun onShowFileChooser(w: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            // With no screen, null is delivered at once so the page is not left waiting for a
            // file.
            val a = aktif() ?: run { callback.onReceiveValue(null); return true }
            ana.post { a.dosyaSec(callback, params) }
            return true
        }

        /**
         * Only errors and warnings are logged, with the message cut to 300 characters and the
         * source cut to its file name. Returning true marks the message as handled.
         */
        override fun onConsoleMessage(m: ConsoleMessage): Boolean {
            if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
                m.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
                Gunluk.yaz("SAYFA konsol ${m.messageLevel()}: ${m.message().take(300)} (${m.sourceId().substringAfterLast('/')}:${m.lineNumber()})")
            return true
        }
    }
}
