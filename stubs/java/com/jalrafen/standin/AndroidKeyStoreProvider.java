/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks (the app's
 * network/CryptoSupport keeps its storage key there). Install it before the app starts:
 *     Security.addProvider(new AndroidKeyStoreProvider());
 * It serves only what CryptoSupport calls: KeyStore "AndroidKeyStore" (load, containsAlias,
 * getKey) and KeyGenerator "AES" initialised with a KeyGenParameterSpec, whose key is stored under
 * the spec's alias. Keys are real AES keys, used with the JDK's own ciphers, and live in memory for
 * the life of the process (nothing is written to disk, unlike a device keystore).
 */
package com.jalrafen.standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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

public final class AndroidKeyStoreProvider extends Provider
{
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    public AndroidKeyStoreProvider()
    {
        super(NAME, 1.0, "Stand-in for the Android keystore (in-memory keys)");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            return KEYS.get(alias);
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
        public Date engineGetCreationDate(String alias)
        {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
            // The keys are held in memory; there is nothing to load.
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi
    {
        // The spec is read by reflection: a test runner installs this provider outside Robolectric's
        // sandbox, where the app's KeyGenParameterSpec is another class than this one would see.
        private AlgorithmParameterSpec _spec;
        private SecureRandom _random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec.");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            _spec = params;
            if (random != null)
                _random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random)
        {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec.");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            if (_spec == null)
                throw new IllegalStateException("Not initialised");
            // The Android keystore's default AES key size is 128 bits.
            int size = (Integer) spec("getKeySize");
            int bits = size > 0 ? size : 128;
            byte[] keyBytes = new byte[bits / 8];
            _random.nextBytes(keyBytes);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            KEYS.put((String) spec("getKeystoreAlias"), key);
            return key;
        }

        private Object spec(String getter)
        {
            try
            {
                return _spec.getClass().getMethod(getter).invoke(_spec);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
