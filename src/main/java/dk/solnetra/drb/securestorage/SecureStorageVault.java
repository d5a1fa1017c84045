/*
 * Keeps strings encrypted under one AndroidKeyStore AES key that getKey creates on the first store
 * or get. store encrypts with a cipher-chosen IV and writes the encoded blob to private
 * preferences, and get splits the blob and decrypts it. exists and delete look only at the
 * preference entries and never load the key.
 */
package dk.solnetra.drb.securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Key/value store without biometrics. Each value is encrypted with one AES/GCM key kept in
 * AndroidKeyStore (no user authentication) and saved as Base64 of IV + ciphertext in private
 * SharedPreferences under its key name.
 */
public class SecureStorageVault {
    private static final String KEY_ALIAS = "dk.solnetra.drb.securestorage";
    private static final String PREFS_NAME = "dk.solnetra.drb.securestorage";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the GCM IV size the keystore cipher generates. get relies on the IV filling
     * exactly the first 12 bytes of the decoded blob.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The tag length is in bits. GCM appends this 16-byte tag to the ciphertext, so a value of n
     * UTF-8 bytes is stored as 12 + n + 16 bytes before Base64.
     */
    private static final int TAG_LENGTH = 128;

    private SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean delete(Context context, String keyName) {
        SharedPreferences prefs = getSharedPrefs(context);
        // The check runs before the removal because the result reports whether an entry was there.
        // apply writes in the background, so the method returns without waiting for the disk.
        boolean existed = prefs.contains(keyName);
        prefs.edit().remove(keyName).apply();
        return existed;
    }

    public boolean exists(Context context, String keyName) {
        return getSharedPrefs(context).contains(keyName);
    }

    /** The decrypted value, or null when nothing is stored under keyName. */
    public String get(Context context, String keyName) throws GeneralSecurityException, IOException {
        String stored = getSharedPrefs(context).getString(keyName, null);
        if (stored == null) {
            return null;
        }
        // Example: a 5-byte value decodes to 33 bytes. Bytes 0 to 11 are the IV, and the 21 bytes
        // from offset 12 are ciphertext plus tag. A changed blob or a different key makes doFinal
        // throw a GeneralSecurityException instead of returning text.
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    public void store(Context context, String keyName, String data) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the keystore cipher picks a random one. It is read back right away
        // so it can be saved in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        byte[] stored = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
        // The same keyName overwrites the earlier value. The entry holds the IV, the ciphertext
        // and the tag in one Base64 string without line breaks.
        getSharedPrefs(context).edit().putString(keyName, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
    }

    /** The vault's key, made on first use. */
    private SecretKey getKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An existing key is reused, so every value, old or new, decrypts with the same key.
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is only for encryption and decryption with GCM and no padding. No user
        // authentication is asked for, so get and store work without any prompt.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
