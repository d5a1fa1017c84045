/*
 * Creates and looks up AES keys in AndroidKeyStore that require user authentication, and hands out
 * the matching AES/GCM/NoPadding cipher. A caller creates a key under an alias with createKey,
 * fetches it with getSecretKey, and initialises the cipher from getCipher with that key. No state
 * is kept between calls: every method that touches keys reloads the keystore.
 */
package dk.solnetra.drb.biometric;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * AES/GCM keys in AndroidKeyStore that only a biometric prompt unlocks (BiometricVault passes the
 * cipher through a CryptoObject).
 */
public class KeyStoreHelper {
    private static final String PROVIDER = "AndroidKeyStore";

    /**
     * Returns a freshly loaded AndroidKeyStore each time. load(null) must run before any lookup,
     * because this provider takes no stream or password.
     */
    private KeyStore loadKeyStore()
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Makes the key for alias unless it exists. invalidatedByBiometricEnrollment: a newly enrolled
     * biometric makes the key permanently invalid.
     */
    public void createKey(String alias, boolean invalidatedByBiometricEnrollment)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
        // An existing alias is kept as it is, so a second call never replaces a key that already
        // protects data. The flag passed on that later call has no effect.
        if (loadKeyStore().containsAlias(alias)) {
            return;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        // GCM with no padding has to match the transformation from getCipher. Because user
        // authentication is required, the key cannot serve a cipher operation until the user has
        // authenticated.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
                .build());
        generator.generateKey();
    }

    public Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // No key or IV is set here. The caller initialises the cipher with the alias's key and, to
        // decrypt, with the IV saved at encryption.
        return Cipher.getInstance("AES/GCM/NoPadding");
    }

    /** The key for alias, or null when there is none. */
    public SecretKey getSecretKey(String alias)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException,
            UnrecoverableKeyException {
        // No password is passed, because AndroidKeyStore keys have none. The cast assumes the
        // alias holds a secret key.
        return (SecretKey) loadKeyStore().getKey(alias, null);
    }
}
