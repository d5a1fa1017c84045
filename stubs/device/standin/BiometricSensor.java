package standin;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's biometric sensor behind the system prompt (a Robolectric shadow of
 * android.hardware.biometrics.BiometricPrompt, named in robolectric.properties). Robolectric's own
 * prompt drops the CryptoObject; this one hands it back on success, unlocked, as the device does.
 * It answers as {@link #answer} says: "success" (the default, or the system property
 * biometric.answer), "cancel" (the user cancels), "error:N" (error code N), or "wait" (the prompt
 * stays open until it is cancelled).
 */
@Implements(BiometricPrompt.class)
public class BiometricSensor {
    public static volatile String answer = System.getProperty("biometric.answer", "success");

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        String now = answer;
        if (now.equals("wait")) {
            cancel.setOnCancelListener(() -> executor.execute(() ->
                    callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled")));
        } else if (now.equals("cancel")) {
            executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user"));
        } else if (now.startsWith("error:")) {
            int code = Integer.parseInt(now.substring("error:".length()));
            executor.execute(() -> callback.onAuthenticationError(code, "Biometric error " + code));
        } else {
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            executor.execute(() -> callback.onAuthenticationSucceeded(result));
        }
    }
}
