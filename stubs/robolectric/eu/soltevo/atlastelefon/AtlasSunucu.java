/*
 * Stand-in for the HTTP server of the Atlas program on the user's computer, which the phone pairs
 * with and whose page it shows. It runs from the command line on a loopback address and port
 * (java ... AtlasSunucu ADDRESS PORT [BRIDGE_NUMBER]) or inside a test, makes a pairing code and
 * prints the pairing links (the backup-address form and the embedded-network g/a/h form), and
 * serves the app's requests for real: pairing trades the current code (once) for a new random
 * token, and the settings, bridge-number and page requests need a known token (Authorization:
 * Bearer, or the atlas_cihaz cookie). Every request it serves is printed and kept in istekler().
 */
package eu.soltevo.atlastelefon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AtlasSunucu {
    private static final SecureRandom RASTGELE = new SecureRandom();

    private final String host;
    private final int istenenPort;
    private final String kopruNumarasi;
    private final Set<String> tokenlar = Collections.synchronizedSet(new HashSet<>());
    private final List<String> istekler = Collections.synchronizedList(new ArrayList<>());
    private volatile String kod = yeniKod();
    private HttpServer sunucu;

    /** kopruNumarasi: the number of Atlas's phone line, or null when none is set up (404). */
    public AtlasSunucu(String host, int port, String kopruNumarasi) {
        this.host = host;
        this.istenenPort = port;
        this.kopruNumarasi = kopruNumarasi;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("kullanım: AtlasSunucu ADRES KAPI [KÖPRÜ_NUMARASI]");
            System.exit(2);
        }
        AtlasSunucu s = new AtlasSunucu(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        s.baslat();
        System.out.println("Atlas sunucusu: " + s.adres());
        System.out.println("Eşleşme bağlantısı (yedek adres): " + s.baglanti());
        System.out.println("Eşleşme bağlantısı (gömülü ağ): " + s.gomuluBaglanti());
    }

    public synchronized AtlasSunucu baslat() throws IOException {
        sunucu = HttpServer.create(new InetSocketAddress(host, istenenPort), 0);
        sunucu.createContext("/", this::isle);
        sunucu.start();
        return this;
    }

    public synchronized void durdur() {
        if (sunucu != null) sunucu.stop(0);
        sunucu = null;
    }

    public int port() { return sunucu.getAddress().getPort(); }

    public String adres() { return "http://" + host + ":" + port(); }

    public String kod() { return kod; }

    /** The pairing link with the backup address. */
    public String baglanti() {
        return "atlastelefon://eslestir?k=" + kod + "&u=" + adres();
    }

    /** The pairing link of the embedded network: g control address, a key, h this server's host. */
    public String gomuluBaglanti() {
        return "atlastelefon://eslestir?k=" + kod + "&g=https://" + host + "&a=" + kod + "anahtar&h=" + host;
    }

    public List<String> istekler() {
        synchronized (istekler) { return new ArrayList<>(istekler); }
    }

    public Set<String> tokenlar() {
        synchronized (tokenlar) { return new HashSet<>(tokenlar); }
    }

    private static String yeniKod() {
        return rastgele(5);
    }

    private static String rastgele(int bayt) {
        byte[] b = new byte[bayt];
        RASTGELE.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private void isle(HttpExchange h) throws IOException {
        String yol = h.getRequestURI().getPath();
        String govde = new String(h.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = token(h);
        String satir = h.getRequestMethod() + " " + h.getRequestURI()
            + (token != null ? " token=" + token : "") + (govde.isEmpty() ? "" : " " + govde);
        istekler.add(satir);
        System.out.println("İSTEK " + satir);
        boolean tanidik = token != null && tokenlar.contains(token);
        try {
            if (yol.equals("/api/telefon/eslestir") && h.getRequestMethod().equals("POST")) {
                Matcher m = Pattern.compile("\"k\"\\s*:\\s*\"([^\"]*)\"").matcher(govde);
                String k = m.find() ? m.group(1) : "";
                synchronized (this) {
                    if (!k.equals(kod)) { yanit(h, 403, "{\"hata\":\"kod\"}", "application/json"); return; }
                    kod = yeniKod();
                }
                String yeni = rastgele(16);
                tokenlar.add(yeni);
                System.out.println("Eşleşti; yeni kod: " + kod);
                yanit(h, 200, "{\"token\":\"" + yeni + "\"}", "application/json");
            } else if (yol.equals("/api/telefon/ayar")) {
                if (tanidik) yanit(h, 200, "{}", "application/json"); else yanit(h, 401, "{}", "application/json");
            } else if (yol.equals("/api/telefon/kopru")) {
                if (!tanidik) yanit(h, 401, "{}", "application/json");
                else if (kopruNumarasi == null) yanit(h, 404, "{}", "application/json");
                else yanit(h, 200, "{\"numara\":\"" + kopruNumarasi + "\"}", "application/json");
            } else if (yol.equals("/api/diag") || yol.equals("/api/tts")) {
                yanit(h, 200, "{}", "application/json");
            } else if (yol.equals("/")) {
                if (!tanidik || !cerez(h).equals(token)) { yanit(h, 401, "yetkisiz", "text/plain"); return; }
                yanit(h, 200, "<!doctype html><html lang=\"tr\"><body><p id=\"status\">Atlas hazır</p>"
                    + "<button id=\"start\">Başlat</button></body></html>", "text/html; charset=utf-8");
            } else {
                yanit(h, 404, "{}", "application/json");
            }
        } finally {
            h.close();
        }
    }

    /** The device token from Authorization: Bearer, else from the atlas_cihaz cookie. */
    private static String token(HttpExchange h) {
        String a = h.getRequestHeaders().getFirst("Authorization");
        if (a != null && a.startsWith("Bearer ")) return a.substring(7).trim();
        String c = cerez(h);
        return c.isEmpty() ? null : c;
    }

    private static String cerez(HttpExchange h) {
        String c = h.getRequestHeaders().getFirst("Cookie");
        if (c == null) return "";
        for (String parca : c.split(";")) {
            String p = parca.trim();
            if (p.startsWith("atlas_cihaz=")) return p.substring("atlas_cihaz=".length());
        }
        return "";
    }

    private static void yanit(HttpExchange h, int kod, String metin, String tur) throws IOException {
        byte[] b = metin.getBytes(StandardCharsets.UTF_8);
        h.getResponseHeaders().set("Content-Type", tur);
        h.sendResponseHeaders(kod, b.length);
        try (OutputStream o = h.getResponseBody()) { o.write(b); }
    }
}
