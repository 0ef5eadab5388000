/*
 * Exposes Go-implemented functions to Java as static native methods on a class that cannot be
 * instantiated. Loading the class runs the static block, which loads the shared libraries through
 * Seq before calling _init, so every native method can rely on both. An ArayuzKaynagi is passed in
 * through arayuzKaynagiAyarla, and Go-side implementations reach Java as proxyArayuzKaynagi.
 */
package eu.soltevo.ag.agcekirdek;

import go.Seq;

public abstract class Agcekirdek {
    private Agcekirdek() {} // uninstantiable

    // Calling this makes sure the static initializer below has run
    public static void touch() {}

    private static native void _init();

    static {
        Seq.touch(); // for loading the shared libs

        // Initialize the Go side of this package.
        _init();
    }
    public static native boolean bagliMi();
    public static native void baslat(String klasor, String kontrol, String anahtar, String ad) throws Exception;
    public static native void durdur();
    public static native String durum();
    public static native String gunluk();
    public static native String hataVar();
    public static native String olc(String hedef, long port, long sayi);
    public static native void uyandir(String hedef, boolean agDegisti);
    public static native void varsayilanArayuz(String arabirimAdi);
    public static native long vekilBaslat(String hedef, long port, long tercih) throws Exception;
    public static native String yol(String hedef);
    public static native void arayuzKaynagiAyarla(ArayuzKaynagi arayuzKaynagi);
    /**
     * Wraps a Go-side ArayuzKaynagi by its refnum. The constructor registers the wrapper with
     * Seq.trackGoRef, and incRefnum takes another Go reference each time the wrapper is handed
     * back.
     */
    private static final class proxyArayuzKaynagi implements Seq.Proxy, ArayuzKaynagi {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyArayuzKaynagi(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native String arayuzler();
    }
}
