/*
 * Stand-in for the network core behind Agcekirdek: a Go mesh-network node, bound with gomobile,
 * that joins through a control server. Neither its native code nor a control server can be had
 * here, so this Robolectric shadow (registered in robolectric.properties) takes the place of
 * Agcekirdek's static native methods and of its static initializer. The node "joins" as soon as it
 * is given a control address; the parts that touch this machine are real: vekilBaslat opens a
 * listener on 127.0.0.1 that forwards each connection to the target, and olc makes real TCP
 * connects and times them. Every step goes into the stand-in's own log (gunluk()). It lives
 * outside Agcekirdek's package, which Robolectric instruments.
 */
package eu.soltevo.ag.yerine;

import eu.soltevo.ag.agcekirdek.Agcekirdek;
import eu.soltevo.ag.agcekirdek.ArayuzKaynagi;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * All state is static and shared: baslat with a non-empty control address sets the connected flag
 * that bagliMi and yol report, durdur closes every proxy listener and clears that flag, and the
 * Robolectric resetter sifirla also empties the log and the error text that durdur leaves in
 * place.
 */
@Implements(Agcekirdek.class)
public class ShadowAgcekirdek {
    private static boolean bagli;
    private static String hata = "";
    private static final StringBuilder gunluk = new StringBuilder();
    private static final Map<String, ServerSocket> vekiller = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {}

    private static synchronized void yaz(String s) {
        gunluk.append(s).append('\n');
    }

    @Implementation
    protected static synchronized boolean bagliMi() { return bagli; }

    @Implementation
    protected static synchronized void baslat(String klasor, String kontrol, String anahtar, String ad) throws Exception {
        new File(klasor).mkdirs();
        if (kontrol == null || kontrol.isEmpty()) {
            hata = "denetim adresi yok";
            yaz("başlatılamadı: " + hata);
            return;
        }
        bagli = true;
        hata = "";
        yaz("düğüm " + ad + " başladı, denetim " + kontrol);
    }

    @Implementation
    protected static synchronized void durdur() {
        for (ServerSocket s : vekiller.values()) {
            try { s.close(); } catch (IOException ignored) {}
        }
        vekiller.clear();
        if (bagli) yaz("düğüm durdu");
        bagli = false;
    }

    @Implementation
    protected static synchronized String gunluk() { return gunluk.toString(); }

    @Implementation
    protected static synchronized String hataVar() { return hata; }

    @Implementation
    protected static String olc(String hedef, long port, long sayi) {
        StringBuilder ms = new StringBuilder();
        int hatali = 0;
        for (int i = 0; i < sayi; i++) {
            long t0 = System.nanoTime();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(hedef, (int) port), 2000);
                if (ms.length() > 0) ms.append(',');
                ms.append((System.nanoTime() - t0) / 1_000_000);
            } catch (IOException e) {
                hatali++;
            }
        }
        yaz("ölçüm " + hedef + ":" + port + " " + sayi + " bağlantı, " + hatali + " hatalı");
        return "{\"hedef\":\"" + hedef + ":" + port + "\",\"ms\":[" + ms + "],\"hatali\":" + hatali + "}";
    }

    @Implementation
    protected static synchronized void uyandir(String hedef, boolean agDegisti) {
        yaz("uyandır " + hedef + (agDegisti ? " (ağ değişti)" : ""));
    }

    @Implementation
    protected static synchronized void varsayilanArayuz(String ad) {
        yaz("varsayılan arayüz: " + ad);
    }

    @Implementation
    protected static long vekilBaslat(String hedef, long port, long tercih) throws Exception {
        String anahtar = hedef + ":" + port;
        ServerSocket ss;
        synchronized (ShadowAgcekirdek.class) {
            ServerSocket eski = vekiller.get(anahtar);
            if (eski != null && !eski.isClosed()) return eski.getLocalPort();
            InetAddress yerel = InetAddress.getByName("127.0.0.1");
            try {
                ss = new ServerSocket((int) tercih, 50, yerel);
            } catch (IOException e) {
                ss = new ServerSocket(0, 50, yerel);
            }
            vekiller.put(anahtar, ss);
            yaz("vekil 127.0.0.1:" + ss.getLocalPort() + " → " + anahtar);
        }
        ServerSocket dinleyen = ss;
        Thread t = new Thread(() -> {
            while (!dinleyen.isClosed()) {
                try {
                    Socket gelen = dinleyen.accept();
                    Socket giden = new Socket(hedef, (int) port);
                    aktar(gelen, giden);
                    aktar(giden, gelen);
                } catch (IOException e) {
                    if (!dinleyen.isClosed()) yaz("vekil hatası: " + e.getMessage());
                }
            }
        }, "vekil-" + anahtar);
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    private static void aktar(Socket a, Socket b) {
        Thread t = new Thread(() -> {
            try (InputStream i = a.getInputStream(); OutputStream o = b.getOutputStream()) {
                i.transferTo(o);
            } catch (IOException ignored) {
            } finally {
                try { b.shutdownOutput(); } catch (IOException ignored) {}
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Implementation
    protected static synchronized String yol(String hedef) {
        return bagli ? "doğrudan" : "";
    }

    @Implementation
    protected static void arayuzKaynagiAyarla(ArayuzKaynagi kaynak) {
        String liste = kaynak == null ? "" : kaynak.arayuzler();
        yaz("arayüzler:\n" + liste);
    }

    @Resetter
    public static void sifirla() {
        durdur();
        synchronized (ShadowAgcekirdek.class) {
            hata = "";
            gunluk.setLength(0);
        }
    }
}
