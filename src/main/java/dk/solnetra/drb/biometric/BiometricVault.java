/*
 * Keeps short strings encrypted under a named Android keystore key and reads them back. Both
 * encrypt and decrypt first build a GCM cipher, hand it to BiometricPrompt inside a CryptoObject,
 * and run doFinal in the success callback on the cipher the prompt returns. The Base64 ciphertext
 * and IV go to private shared preferences under names derived from the key name, and decrypt reads
 * both back. Prompt error codes are mapped to fixed strings and sent through BiometricCallback.
 * The prompt field holds the open prompt from its construction until an error or success callback
 * clears it, which is what cancelAuthentication relies on.
 */
package dk.solnetra.drb.biometric;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class BiometricVault {

    /**
     * Error strings sent through the callback; some get a suffix, e.g. withCode(ERROR_UNKNOWN, 99)
     * gives UNKNOWN_ERROR:99 and a NullPointerException while decrypting gives
     * UNKNOWN_ERROR_DECRYPTING:NullPointerException.
     */
    private static String ERROR_NOT_SUPPORTED = "BIOMETRIC_NOT_SUPPORTED";
    private static String ERROR_USER_CANCEL = "USER_CANCEL";
    private static String ERROR_TIMEOUT = "TIMEOUT";
    private static String ERROR_LOCKOUT = "BIOMETRIC_LOCKOUT";
    private static String ERROR_LOCKOUT_PERMANENT = "BIOMETRIC_LOCKOUT_PERMANENT";
    private static String ERROR_NO_SPACE = "NO_SPACE_ERROR";
    private static String ERROR_UNKNOWN = "UNKNOWN_ERROR";
    private static String ERROR_ENCRYPTING = "UNKNOWN_ERROR_ENCRYPTING";
    private static String ERROR_DECRYPTING = "UNKNOWN_ERROR_DECRYPTING";

    /**
     * IV produced by the last createEncryptCipher; encrypt's success callback saves it beside the
     * ciphertext, so it has to come from the same encrypt run.
     */
    private GCMParameterSpec gcmSpec;
    private KeyStoreHelper keyManager;
    /**
     * Set only while a prompt built by encrypt or decrypt waits for its error or success callback;
     * each new request replaces it.
     */
    private BiometricPrompt prompt = null;
    private Executor executor;

    /**
     * encrypt reports through onStored, onCancelled or onError, and decrypt through onDecrypted,
     * onCancelled or onError; the plugin settles its call on whichever comes.
     */
    public interface BiometricCallback {
        void onError(String errorCode);
        void onCancelled(String errorCode);
        void onDecrypted(String data);
        void onStored();
    }

    public BiometricVault() {
        this.keyManager = new KeyStoreHelper();
    }

    private SharedPreferences getSharedPrefs(Context context) {
        // Ciphertexts and IVs share this private prefs file. Entry names are the same prefix
        // followed by the key name, or by IV and the key name.
        return context.getSharedPreferences("dk.solnetra.drb.biometric." + "c" + "PREFS_NAME", Context.MODE_PRIVATE);
    }

    private String withCode(String errorName, int errorCode) {
        return errorName + ":" + errorCode;
    }

    private String withExceptionName(String errorName, Exception exception) {
        return errorName + ":" + exception.getClass().getSimpleName();
    }

    /**
     * Only a user cancel or the negative button count as cancellation; hardware and enrolment
     * problems become BIOMETRIC_NOT_SUPPORTED with the raw code appended, and any unlisted code
     * becomes UNKNOWN_ERROR plus the code.
     */
    private void dispatchError(int errorCode, BiometricCallback callback) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_NO_SPACE:
                callback.onError(ERROR_NO_SPACE);
                break;
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                callback.onCancelled(ERROR_USER_CANCEL);
                break;
            case BiometricPrompt.ERROR_TIMEOUT:
                callback.onError(ERROR_TIMEOUT);
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
                callback.onError(ERROR_LOCKOUT);
                break;
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                callback.onError(ERROR_LOCKOUT_PERMANENT);
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                callback.onError(withCode(ERROR_NOT_SUPPORTED, errorCode));
                break;
            default:
                callback.onError(withCode(ERROR_UNKNOWN, errorCode));
                break;
        }
    }

    /**
     * True unless the manager reports missing or unavailable hardware, so a device with hardware
     * but nothing enrolled still counts as available.
     */
    public boolean isAvailable(Context context) {
        BiometricManager manager = BiometricManager.from(context);
        return (manager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                && manager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }

    /**
     * Removes the keystore entry and the ciphertext entry; keystore failures are ignored so the
     * preference is removed either way, while the IV entry stays until the next encrypt overwrites
     * it.
     */
    void deleteKey(Context context, String keyName) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(keyName);
        } catch (
                KeyStoreException
                        | CertificateException
                        | NoSuchAlgorithmException
                        | IOException exception) {
        }
        getSharedPrefs(context).edit().remove("dk.solnetra.drb.biometric." + "c" + keyName).apply();
    }

    /**
     * Features are reported by whether the device has them, not by which modality is actually
     * enrolled.
     */
    public List getBiometricTypes(Context context) {
        List<String> types = new ArrayList<>();

        if (isAvailable(context) && hasEnrolledBiometrics(context)) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                types.add("Fingerprint");
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                types.add("Face");
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                types.add("Iris");
            }
        }

        return types;
    }

    public boolean hasEnrolledBiometrics(Context context) {
        return (BiometricManager.from(context).canAuthenticate()
                == BiometricManager.BIOMETRIC_SUCCESS);
    }

    boolean keyExists(Context context, String keyName) {
        boolean exists = true;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A keystore exception leaves exists true, so the answer then rests on the preferences
            // check alone.
            if (keyManager.getSecretKey(keyName) == null) {
                exists = false;
            }
        } catch (
                KeyStoreException
                        | CertificateException
                        | NoSuchAlgorithmException
                        | IOException
                        | UnrecoverableKeyException exception) {
        }

        if (exists) {
            // Only the ciphertext entry is checked, not the IV entry.
            exists = getSharedPrefs(context).contains("dk.solnetra.drb.biometric." + "c" + keyName);
        }

        // Edge case. Fix inconsistent state if it occurs
        if (!exists) {
            deleteKey(context, keyName);
        }

        return exists;
    }

    private void authenticateDecrypt(BiometricPrompt.PromptInfo promptInfo, Cipher cipher) {
        prompt.authenticate(promptInfo,
                new BiometricPrompt.CryptoObject(cipher));
    }

    void decrypt(
            Context context,
            String keyName,
            String usageReason,
            String title,
            String cancel,
            BiometricCallback callback
    ) {
        FragmentActivity fa = (FragmentActivity) context;
        // Once the activity's fragment state is saved the prompt's fragment cannot be shown, so
        // the request is reported as cancelled instead.
        if (fa.getSupportFragmentManager().isStateSaved()) {
            // Return early!
            callback.onCancelled("App not resumed");
            return;
        }

        // The prompt is rebuilt for each request with the main-thread executor, so the callbacks
        // below run on the UI thread.
        executor = ContextCompat.getMainExecutor(context);
        prompt = new BiometricPrompt(fa, executor,
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        prompt = null;
                        dispatchError(errorCode, callback);
                    }

                    // A biometric that isn't recognised leaves the prompt open for another try, so
                    // nothing is reported and prompt stays set.
                    @Override
                    public void onAuthenticationFailed() {
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        prompt = null;
                        try {
                            SharedPreferences prefs = getSharedPrefs(context);
                            String key = "dk.solnetra.drb.biometric." + "c";
                            // doFinal also checks the GCM tag, so ciphertext that doesn't match
                            // this key and IV throws and is reported as UNKNOWN_ERROR_DECRYPTING
                            // with the exception's class name.
                            String encrypted = prefs.getString(key + keyName, null);
                            // can throw NPE if not set but never should
                            byte[] decoded = result.getCryptoObject().getCipher().doFinal(Base64.decode(encrypted.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                            if (decoded != null)
                                callback.onDecrypted(new String(decoded, StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            callback.onError(withExceptionName(ERROR_DECRYPTING, e));
                        }
                    }
                });

        try {
            // Built inside the try, so a failure here, such as a missing cancel text that build()
            // rejects, reaches the callback as an error.
            BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setDescription(usageReason)
                            .setNegativeButtonText(cancel)
                            .setConfirmationRequired(false)
                            .build();
            keyManager.createKey(keyName, true);
            Cipher cipher = keyManager.getCipher();
            SecretKey secretKey = keyManager.getSecretKey(keyName);
            String ivStored = "dk.solnetra.drb.biometric." + "c" + "IV" + keyName;
            String iv = getSharedPrefs(context).getString(ivStored, null);
            // Decryption needs the IV saved by encrypt and a 128-bit tag length matching the
            // encrypting cipher's tag; with no saved IV, iv is null and the request reports
            // UNKNOWN_ERROR_DECRYPTING:NullPointerException without showing a prompt.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, Base64.decode(iv.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)));
            // authenticate is posted to the UI thread because it shows the prompt; the initialised
            // cipher is used only after the user authenticates.
            fa.runOnUiThread(() -> authenticateDecrypt(promptInfo, cipher));
        } catch (Exception e) {
            callback.onError(withExceptionName(ERROR_DECRYPTING, e));
        }
    }

    private void authenticateEncrypt(BiometricPrompt.PromptInfo promptInfo, Cipher cipher) {
        prompt.authenticate(promptInfo,
                new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * Initialising for encryption without parameters lets the provider choose a fresh IV, which is
     * read back into gcmSpec so it can be saved after doFinal.
     */
    private Cipher createEncryptCipher(String keyName) throws
            IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            InvalidParameterSpecException,
            NoSuchPaddingException {
        keyManager.createKey(keyName, true);
        Cipher cipher = keyManager.getCipher();
        SecretKey secretKey = keyManager.getSecretKey(keyName);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        gcmSpec = cipher.getParameters().getParameterSpec(GCMParameterSpec.class);
        return cipher;
    }

    void encrypt(
            Context context,
            String keyName,
            String data,
            String usageReason,
            String title,
            String cancel,
            BiometricCallback callback
    ) {
        executor = ContextCompat.getMainExecutor(context);
        prompt = new BiometricPrompt((FragmentActivity) context, executor,
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        prompt = null;
                        dispatchError(errorCode, callback);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        prompt = null;
                        try {
                            // The ciphertext and IV go into one preferences edit, and apply queues
                            // that write without waiting for it to finish.
                            byte[] encrypted = result.getCryptoObject().getCipher().doFinal(data.getBytes(StandardCharsets.UTF_8));
                            if (encrypted != null)
                                getSharedPrefs(context).edit()
                                        .putString(
                                                "dk.solnetra.drb.biometric." + "c" + keyName,
                                                new String(Base64.encode(encrypted, Base64.DEFAULT), StandardCharsets.UTF_8)
                                        )
                                        .putString(
                                                "dk.solnetra.drb.biometric." + "c" + "IV" + keyName,
                                                new String(Base64.encode(gcmSpec.getIV(), Base64.DEFAULT), StandardCharsets.UTF_8)
                                        ).apply();
                            callback.onStored();
                        } catch (Exception e) {
                            callback.onError(withExceptionName(ERROR_ENCRYPTING, e));
                        }
                    }
                });

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setDescription(usageReason)
                        .setNegativeButtonText(cancel)
                        .setConfirmationRequired(false)
                        .build();
        try {
            Cipher cipher;
            try {
                cipher = createEncryptCipher(keyName);
            } catch (KeyPermanentlyInvalidatedException e) {
                deleteKey(context, keyName);
                cipher = createEncryptCipher(keyName);
            }
            // Copied into an effectively final local so the lambda can capture it.
            Cipher finalCipher = cipher;
            ((FragmentActivity) context).runOnUiThread(() -> authenticateEncrypt(promptInfo, finalCipher));
        } catch (Exception e) {
            callback.onError(withExceptionName(ERROR_ENCRYPTING, e));
        }
    }

    /**
     * Returns whether a prompt was open to cancel; prompt itself is not cleared here.
     */
    public boolean cancelAuthentication() {
        if (prompt != null) {
            prompt.cancelAuthentication();
            return true;
        }
        return false;
    }
}
