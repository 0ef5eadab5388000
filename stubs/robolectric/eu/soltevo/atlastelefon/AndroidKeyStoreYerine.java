/*
 * Stand-in for the device's keystore (the "AndroidKeyStore" JCA provider), which a phone provides
 * and Robolectric does not. kur() installs it once per sandbox. It gives what Kasa asks for: the
 * KeyStore (load, containsAlias, getKey, getCertificate), the AES and HmacSHA256 KeyGenerators and
 * the RSA KeyPairGenerator, each initialised with a KeyGenParameterSpec whose alias names the
 * entry. The keys themselves come from the JVM's own providers (SunJCE, SunRsaSign) and are kept
 * in memory for the life of the process, as the device keeps them across restarts of the app.
 * It does not enforce user authentication: the private key opens without a prompt.
 */
package eu.soltevo.atlastelefon;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreYerine extends Provider {
    /** alias → SecretKey or KeyPair. */
    private static final Map<String, Object> KAYITLAR = new ConcurrentHashMap<>();

    /** Installs the stand-in unless this sandbox's copy is already there. */
    public static synchronized void kur() {
        if (Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreYerine) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreYerine());
    }

    private AndroidKeyStoreYerine() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in on the JVM's providers");
        hizmet("KeyStore", "AndroidKeyStore", Depo::new);
        hizmet("KeyGenerator", "AES", () -> new Simetrik("AES", 256));
        hizmet("KeyGenerator", "HmacSHA256", () -> new Simetrik("HmacSHA256", 256));
        hizmet("KeyPairGenerator", "RSA", RsaUretici::new);
    }

    private void hizmet(String tur, String algoritma, Supplier<Object> yap) {
        putService(new Service(this, tur, algoritma, getClass().getName(), null, null) {
            @Override public Object newInstance(Object p) { return yap.get(); }
        });
    }

    private static KeyGenParameterSpec tanim(AlgorithmParameterSpec p) {
        if (p instanceof KeyGenParameterSpec) return (KeyGenParameterSpec) p;
        throw new IllegalArgumentException("KeyGenParameterSpec gerekli");
    }

    /** The public half of a key pair, as the device hands it out (only getPublicKey is used). */
    private static Certificate sertifika(PublicKey k) {
        return new Certificate("X.509") {
            // In this stub, getEncoded gives the bare public key's encoding and verify throws,
            // whereas the device's AndroidKeyStore hands out a real self-signed X.509 certificate
            // whose encoding and verify both work.
            @Override public byte[] getEncoded() { return k.getEncoded(); }
            @Override public void verify(PublicKey a) { throw new UnsupportedOperationException(); }
            @Override public void verify(PublicKey a, String s) { throw new UnsupportedOperationException(); }
            @Override public String toString() { return "AndroidKeyStoreYerine " + k.getAlgorithm(); }
            @Override public PublicKey getPublicKey() { return k; }
        };
    }

    private static final class Simetrik extends KeyGeneratorSpi {
        private final String algoritma;
        private final int varsayilan;
        private KeyGenParameterSpec p;

        Simetrik(String algoritma, int varsayilan) { this.algoritma = algoritma; this.varsayilan = varsayilan; }

        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec gerekli"); }
        @Override protected void engineInit(int n, SecureRandom r) { engineInit(r); }
        @Override protected void engineInit(AlgorithmParameterSpec s, SecureRandom r) { p = tanim(s); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance(algoritma);
                g.init(p.getKeySize() > 0 ? p.getKeySize() : varsayilan);
                // The key comes from the JVM's provider, so getEncoded yields its bytes and the
                // spec's purposes and modes are not enforced; keys from the device's
                // AndroidKeyStore return null from getEncoded and refuse uses outside their
                // purposes.
                SecretKey k = g.generateKey();
                KAYITLAR.put(p.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private static final class RsaUretici extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec p;

        @Override public void initialize(int n, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec gerekli"); }
        @Override public void initialize(AlgorithmParameterSpec s, SecureRandom r) { p = tanim(s); }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(p.getKeySize() > 0 ? p.getKeySize() : 2048);
                KeyPair k = g.generateKeyPair();
                KAYITLAR.put(p.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private static final class Depo extends KeyStoreSpi {
        @Override public void engineLoad(InputStream s, char[] parola) { }
        @Override public void engineStore(OutputStream s, char[] parola) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String ad, char[] parola) {
            Object o = KAYITLAR.get(ad);
            return o instanceof KeyPair ? ((KeyPair) o).getPrivate() : (Key) o;
        }
        @Override public Certificate engineGetCertificate(String ad) {
            Object o = KAYITLAR.get(ad);
            return o instanceof KeyPair ? sertifika(((KeyPair) o).getPublic()) : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String ad) {
            Certificate c = engineGetCertificate(ad);
            return c == null ? null : new Certificate[] {c};
        }
        /**
         * Gives the time of the call rather than when the key was made, unlike the device's
         * AndroidKeyStore.
         */
        @Override public Date engineGetCreationDate(String ad) { return KAYITLAR.containsKey(ad) ? new Date() : null; }
        /**
         * Refused in this stub, while the device's AndroidKeyStore stores a private or secret key
         * handed to it this way.
         */
        @Override public void engineSetKeyEntry(String ad, Key k, char[] p, Certificate[] z) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String ad, byte[] k, Certificate[] z) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String ad, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String ad) { KAYITLAR.remove(ad); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KAYITLAR.keySet()); }
        @Override public boolean engineContainsAlias(String ad) { return KAYITLAR.containsKey(ad); }
        @Override public int engineSize() { return KAYITLAR.size(); }
        @Override public boolean engineIsKeyEntry(String ad) { return KAYITLAR.containsKey(ad); }
        @Override public boolean engineIsCertificateEntry(String ad) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    }
}
