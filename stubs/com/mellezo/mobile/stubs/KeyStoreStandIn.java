/*
 * Stand-in for the device's Android key store, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with the two services that SecureStore asks for, a KeyStore that keeps secret
 * keys in memory by alias, and an AES KeyGenerator initialised with a KeyGenParameterSpec that
 * stores its key under the spec's alias. Keys never leave the process, as on a device.
 */
package com.mellezo.mobile.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStandIn extends Provider
{
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private KeyStoreStandIn()
    {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /**
     * Replaces any earlier copy: each Robolectric sandbox loads its own android classes, so the
     * provider must come from the sandbox that runs now for its KeyGenParameterSpec to match.
     */
    public static void install()
    {
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new KeyStoreStandIn(), 1);
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize()
        {
            return KEYS.size();
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            KEYS.remove(alias);
        }

        // The key store takes no stream or password, hence load(null); there is nothing to read.
        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }

        // Keys are only made by the generator below; certificates are never kept.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate)
        {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            return null;
        }
    }

    public static final class Generator extends KeyGeneratorSpi
    {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec attendu");
            }
            spec = (KeyGenParameterSpec) params;
        }

        // As on a device, a key of the key store needs its alias, which only the spec gives.
        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("KeyGenParameterSpec attendu");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("KeyGenParameterSpec attendu");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            // A spec with no size set gives -1; the key store then makes a 256-bit key.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
