package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each value is AES/CBC encrypted and Base64 stored in one preferences file. Its IV is stored in a
 * second file under the same key, and both files must stay in step for decryption to work.
 */
public class EncryptedPreferences
{
    private static String encryptionKeyAlias = "com.brivitra.welcome.encryptionkey";
    private static String prefsName = "WelcomeEncryptedPreferences";
    private static String ivPrefsName = "WelcomeEncryptedPreferences_IV";
    private static String paddingName = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static String algorithmName = KeyProperties.KEY_ALGORITHM_AES;
    private static String blockModeName = KeyProperties.BLOCK_MODE_CBC;

    /**
     * These settings must match the ones the key was generated with, or the cipher init fails.
     */
    private static String transformation = algorithmName + "/" + blockModeName + "/" + paddingName;

    /**
     * Obtain a reference to the IV shared preferences.
     * @param context
     *        App context so we can get the application data directory.
     *
     * @return Reference to the shared preferences.
     */
    private static SharedPreferences getIvPrefs(Context context)
    {
        return context.getSharedPreferences(ivPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Obtain a reference to the shared preferences.
     * @param context
     *        App context so we can get the application data directory.
     *
     * @return Reference to the shared preferences.
     */
    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Create or obtain the encryption key from the android key storage.
     *
     * @return encryption key
     */
    private static Key getOrCreateKey()
    {
        // try to generate key
        try
        {
            // create or obtain key store
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Returns null on any failure. Callers then fail at cipher init and return null or
            // false.
            keyStore.load(null);

            // create a key if it doesn't exist
            if (!keyStore.containsAlias(encryptionKeyAlias))
            {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithmName, "AndroidKeyStore");
                KeyGenParameterSpec.Builder parameterBuilder = new KeyGenParameterSpec.Builder(
                        encryptionKeyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(blockModeName)
                        .setEncryptionPaddings(paddingName)
                        .setRandomizedEncryptionRequired(true);
                keyGenerator.init(parameterBuilder.build());
                return keyGenerator.generateKey();
            }
            else
            {
                // Once the alias exists, the stored key is reused. Changing the builder settings
                // affects only newly created keys.
                return keyStore.getKey(encryptionKeyAlias, null);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Attempt to decrypt the value for the key from the store.
     * @param context
     *          App context so we can get the application data directory.
     * @param key
     *          Key to search for an associated value.
     * @return Decrypted value or null if it fails.
     */
    public static String decrypt(Context context, String key)
    {
        String encryptedValue = getPrefs(context).getString(key, null);
        if (encryptedValue == null)
            return null;

        // If the IV entry is missing or mismatched, decryption fails and null is returned.
        byte[] iv = Base64.decode(getIvPrefs(context).getString(key, ""), Base64.DEFAULT);
        byte[] encryptedData = Base64.decode(encryptedValue, Base64.DEFAULT);
        try
        {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new IvParameterSpec(iv));
            byte[] decodedData = cipher.doFinal(encryptedData);
            // This uses the platform default charset, the same as getBytes in encryptAndStore.
            // Both must agree.
            return new String(decodedData);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Remove the key/value and IV from the store.
     * @param context
     *          App context so we can get the application data directory.
     * @param key
     *          Search key to remove.
     * @return false if it wasn't removed completely.
     */
    public static boolean remove(Context context, String key)
    {
        // The second commit runs only if the first succeeds, so a false result may leave the IV
        // entry behind.
        return getPrefs(context).edit().remove(key).commit() && getIvPrefs(context).edit().remove(key).commit();
    }

    /**
     * Attempt to encrypt the value and store it, along with the IV, in the store.  The IV
     * is random for some encryption algorithms so we need to know what it is for the
     * decrypt step and that must be saved as well.
     * @param context
     *          App context so we can get the application data directory.
     * @param value
     *          String to encrypt.
     * @param key
     *          Key to associate with the encrypted value.
     * @return false if it wasn't stored completely.
     */
    public static boolean encryptAndStore(Context context, String value, String key)
    {
        // if the value isn't set, remove it and the iv from the store
        if (value == null)
        {
            return remove(context, key);
        }

        try
        {
            Cipher cipher = Cipher.getInstance(transformation);
            // No IV is passed here; the keystore picks a random one for each call.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            String encryptedValue = Base64.encodeToString(cipher.doFinal(value.getBytes()), Base64.DEFAULT);

            SharedPreferences.Editor prefsEditor = getPrefs(context).edit();
            SharedPreferences.Editor ivPrefsEditor = getIvPrefs(context).edit();

            byte[] iv = cipher.getIV();
            // The value is committed before its IV. A false result means at least one entry was
            // not written.
            return prefsEditor.putString(key, encryptedValue).commit() &&
                    ivPrefsEditor.putString(key, Base64.encodeToString(iv, Base64.DEFAULT)).commit();
        }
        catch (Exception e)
        {
        }
        return false;
    }

}
