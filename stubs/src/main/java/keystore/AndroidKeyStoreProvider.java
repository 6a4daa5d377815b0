// Stand-in for the device's "AndroidKeyStore" JCA provider, for tests and launchers on a plain JVM:
// an in-memory KeyStore shared by all instances, plus AES KeyGenerator and RSA KeyPairGenerator services
// that take android.security.keystore.KeyGenParameterSpec and store what they generate under its alias.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final long serialVersionUID = 1L;

    /** Alias -> entry, shared by every KeyStore instance of this provider. */
    private static final Map<String, StoredEntry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android KeyStore provider");
        putService(new Service(this, "KeyStore", NAME, KeyStoreSpiImpl.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGeneratorSpi.class.getName(), null, null));
    }

    /**
     * Removes every entry from the shared in-memory key store. (Not named clear(): Provider is a Hashtable
     * and its instance clear() cannot be hidden by a static method.)
     */
    public static void clearKeyStore() {
        ENTRIES.clear();
    }

    private static void store(String alias, Key key, Certificate[] chain) {
        ENTRIES.put(alias, new StoredEntry(key, chain, null));
    }

    /** A provider of the given service other than this one, so the real JDK implementation is used. */
    private static Provider otherProvider(String type, String algorithm) throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders(type + "." + algorithm);
        if (providers != null) {
            for (Provider provider : providers) {
                if (!(provider instanceof AndroidKeyStoreProvider) && !NAME.equals(provider.getName())) {
                    return provider;
                }
            }
        }
        throw new NoSuchAlgorithmException("No provider other than " + NAME + " for " + type + "." + algorithm);
    }

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        if (spec.getKeystoreAlias() == null || spec.getKeystoreAlias().isEmpty()) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no keystore alias");
        }
        return spec;
    }

    private static final class StoredEntry {
        final Key key;
        final Certificate[] chain;
        final Certificate certificate;
        final Date created = new Date();

        StoredEntry(Key key, Certificate[] chain, Certificate certificate) {
            this.key = key;
            this.chain = chain == null || chain.length == 0 ? null : chain.clone();
            this.certificate = certificate;
        }

        boolean isKeyEntry() {
            return key != null;
        }

        Certificate firstCertificate() {
            if (certificate != null) {
                return certificate;
            }
            return chain == null ? null : chain[0];
        }
    }

    /** KeyStore "AndroidKeyStore": in-memory, backed by the static map of the provider. */
    public static final class KeyStoreSpiImpl extends KeyStoreSpi {

        public KeyStoreSpiImpl() {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredEntry entry = ENTRIES.get(alias);
            if (entry == null || !entry.isKeyEntry() || entry.chain == null) {
                return null;
            }
            return entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.firstCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (alias == null || key == null) {
                throw new KeyStoreException("alias and key must not be null");
            }
            store(alias, key, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (alias == null || cert == null) {
                throw new KeyStoreException("alias and certificate must not be null");
            }
            synchronized (ENTRIES) {
                StoredEntry existing = ENTRIES.get(alias);
                if (existing != null && existing.isKeyEntry()) {
                    throw new KeyStoreException("Alias " + alias + " holds a key entry");
                }
                ENTRIES.put(alias, new StoredEntry(null, null, cert));
            }
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry != null && entry.isKeyEntry();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry != null && !entry.isKeyEntry();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, StoredEntry> entry : ENTRIES.entrySet()) {
                    if (cert.equals(entry.getValue().firstCertificate())) {
                        return entry.getKey();
                    }
                }
            }
            return null;
        }

        /** Like the device keystore, key entries are returned without a password (protParam may be null). */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            StoredEntry entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
            }
            if (entry.key instanceof PrivateKey && entry.chain != null) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone());
            }
            if (!entry.isKeyEntry()) {
                return new KeyStore.TrustedCertificateEntry(entry.certificate);
            }
            throw new UnsupportedOperationException("Key entry " + alias + " has no certificate chain; use getKey");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The in-memory AndroidKeyStore cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the entries live in memory for the life of the JVM (see clearKeyStore()).
        }
    }

    /** KeyGenerator "AES": generates with the JDK's AES KeyGenerator and stores the key under the spec's alias. */
    public static final class AesKeyGeneratorSpi extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        public AesKeyGeneratorSpi() {
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            this.spec = requireSpec(params);
            this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
            }
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", otherProvider("KeyGenerator", "AES"));
                if (random != null) {
                    generator.init(keySize, random);
                } else {
                    generator.init(keySize);
                }
                SecretKey key = new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
                store(spec.getKeystoreAlias(), key, null);
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** KeyPairGenerator "RSA": generates with the JDK's RSA generator and stores the private key under the alias. */
    public static final class RsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        public RsaKeyPairGeneratorSpi() {
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            this.spec = requireSpec(params);
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
            }
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", otherProvider("KeyPairGenerator", "RSA"));
                if (random != null) {
                    generator.initialize(keySize, random);
                } else {
                    generator.initialize(keySize);
                }
                KeyPair pair = generator.generateKeyPair();
                store(spec.getKeystoreAlias(), pair.getPrivate(), null);
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
