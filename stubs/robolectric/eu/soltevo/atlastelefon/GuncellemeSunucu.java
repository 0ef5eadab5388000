/*
 * Stand-in for the update host named by BuildConfig.GUNCELLEME_URL (https://updates.example/...),
 * which can't be had here. It is an HTTPS server on 127.0.0.1 that serves, at the URL's own path,
 * the JSON describing the latest Android build ({"versionCode": N, "url": "<apk address>"}) and,
 * beside it, an APK file (a small zip made in memory). Its TLS key and certificate (CN and SAN
 * updates.example) come from the PKCS12 file that the pom makes with keytool at build time and
 * also names as the JVM's trust store (javax.net.ssl.trustStore/-Password), so the app trusts it;
 * the pom's hosts file (jdk.net.hosts.file) points updates.example at 127.0.0.1. The URL has no
 * port, so the server listens on 443. It runs from the command line (java ... GuncellemeSunucu
 * PORT VERSION) or inside a test; every request it serves is printed.
 */
package eu.soltevo.atlastelefon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GuncellemeSunucu {
    private final int istenenPort;
    private final int surum;
    private final String jsonYolu;
    private final String apkAdresi;
    private final byte[] apk;
    private HttpsServer sunucu;

    /** surum: the version code the JSON announces; the APK is served beside the JSON. */
    public GuncellemeSunucu(int port, int surum) throws IOException {
        this.istenenPort = port;
        this.surum = surum;
        URL url = new URL(BuildConfig.GUNCELLEME_URL);
        jsonYolu = url.getPath();
        apkAdresi = new URL(url, "atlas-android-" + surum + ".apk").toString();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("Atlas Telefon " + surum + " (stand-in)").getBytes(StandardCharsets.UTF_8));
        }
        apk = b.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("kullanım: GuncellemeSunucu KAPI SÜRÜM_KODU");
            System.exit(2);
        }
        GuncellemeSunucu s = new GuncellemeSunucu(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        s.baslat();
        System.out.println("Güncelleme sunucusu: 127.0.0.1:" + s.sunucu.getAddress().getPort()
            + " " + BuildConfig.GUNCELLEME_URL + " -> " + s.apkAdresi);
    }

    public synchronized GuncellemeSunucu baslat() throws Exception {
        String dosya = System.getProperty("javax.net.ssl.trustStore");
        char[] parola = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        if (dosya == null) throw new IllegalStateException("javax.net.ssl.trustStore yok (pom'daki anahtarlık)");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream g = new FileInputStream(dosya)) { ks.load(g, parola); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, parola);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        sunucu = HttpsServer.create(new InetSocketAddress("127.0.0.1", istenenPort), 0);
        sunucu.setHttpsConfigurator(new HttpsConfigurator(tls));
        sunucu.createContext("/", this::isle);
        sunucu.start();
        return this;
    }

    public synchronized void durdur() {
        if (sunucu != null) sunucu.stop(0);
        sunucu = null;
    }

    /** The bytes of the APK it serves. */
    public byte[] apk() { return apk.clone(); }

    private void isle(HttpExchange h) throws IOException {
        String yol = h.getRequestURI().getPath();
        String satir = h.getRequestMethod() + " " + yol;
        System.out.println("İSTEK " + satir);
        byte[] govde;
        int kod = 200;
        if (yol.equals(jsonYolu)) {
            govde = ("{\"versionCode\":" + surum + ",\"url\":\"" + apkAdresi + "\"}").getBytes(StandardCharsets.UTF_8);
            h.getResponseHeaders().set("Content-Type", "application/json");
        } else if (yol.equals(new URL(apkAdresi).getPath())) {
            govde = apk;
            h.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            kod = 404;
            govde = "bulunamadı".getBytes(StandardCharsets.UTF_8);
        }
        h.sendResponseHeaders(kod, govde.length);
        try (OutputStream o = h.getResponseBody()) { o.write(govde); }
    }
}
