/*
 * Stand-in for go.Seq, gomobile's runtime class, which Agcekirdek.java uses. The real one loads
 * the Go library and counts the references that cross between Java and Go; the library can't be
 * had here (Agcekirdek's native methods are replaced by a Robolectric shadow), so this one only
 * keeps the objects that Go is said to hold, by reference number.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Object> tutulan = new HashMap<>();

    private Seq() {}

    /** A Java object that stands for an object on the Go side, known by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    /** Makes sure this class is loaded; the real one loads the native library here. */
    public static void touch() {}

    /** Go takes another reference to refnum, held by obj. */
    public static synchronized void incGoRef(int refnum, Object obj) {
        tutulan.put(refnum, obj);
    }

    /** obj wraps the Go object refnum for as long as Java holds it. */
    public static synchronized void trackGoRef(int refnum, Object obj) {
        tutulan.put(refnum, obj);
    }
}
