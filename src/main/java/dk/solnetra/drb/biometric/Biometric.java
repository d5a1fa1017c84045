/*
 * Connects the web layer to a BiometricVault. Each plugin method reads named string options from
 * the call, passes them to that vault and turns the outcome into a resolve or reject. The device
 * queries and deleteKey answer at once. store and get pass an anonymous BiometricCallback, and the
 * call stays pending until the vault reports a result after the prompt closes or setup fails.
 */
package dk.solnetra.drb.biometric;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin
public class Biometric extends Plugin {
    /**
     * Option names read from the call; CALL_DATA is also the key under which get returns the
     * decrypted value.
     */
    private static String CALL_DATA = "data";
    private static String CALL_USAGE_REASON = "biometricsUsageReason";
    private static String CALL_TITLE = "androidDialogTitle";
    private static String CALL_KEY_NAME = "keyName";
    private static String CALL_CANCEL_BTN_TEXT = "androidDialogCancelButton";
    /**
     * Rejection code keyExists sends when either the key or its saved ciphertext is missing.
     */
    private static String ENCRYPTED_DATA_DO_NOT_EXIST = "ENCRYPTED_DATA_DO_NOT_EXIST";


    /**
     * One vault serves every method, and the prompt it holds while a store or get is open is the
     * one stopBiometrics cancels.
     */
    private BiometricVault biometricVault = new BiometricVault();


    private String getUsageReasonFromCall(PluginCall call) {
        return call.getString(CALL_USAGE_REASON);
    }

    private String getTitleFromCall(PluginCall call) {
        return call.getString(CALL_TITLE);
    }

    private String getKeyNameFromCall(PluginCall call) {
        return call.getString(CALL_KEY_NAME);
    }

    private String getDataFromCall(PluginCall call) {
        return call.getString(CALL_DATA);
    }

    private String getCancelBtnTextFromCall(PluginCall call) {
        return call.getString(CALL_CANCEL_BTN_TEXT);
    }


    @PluginMethod()
    public void deleteKey(PluginCall call) {
        // Resolves in every case, because the vault swallows keystore errors, so a failed delete
        // looks the same as a successful one.
        biometricVault.deleteKey(
                getActivity(),
                getKeyNameFromCall(call)
        );
        call.resolve();
    }

    @PluginMethod()
    public void get(PluginCall call) {

        // Cancel and error both reject with the vault's code string, for example USER_CANCEL or
        // BIOMETRIC_LOCKOUT.
        biometricVault.decrypt(
                getActivity(),
                getKeyNameFromCall(call),
                getUsageReasonFromCall(call),
                getTitleFromCall(call),
                getCancelBtnTextFromCall(call),
                new BiometricVault.BiometricCallback() {
                    @Override
                    public void onCancelled(String errorCode) {
                        call.reject(errorCode);
                    }

                    @Override
                    public void onError(String errorCode) {
                        call.reject(errorCode);
                    }

                    @Override
                    public void onDecrypted(String data) {
                        JSObject ret = new JSObject();
                        ret.put(CALL_DATA, data);
                        call.resolve(ret);
                    }

                    @Override
                    public void onStored() {
                        // Should never happen
                    }
                }
        );
    }

    @PluginMethod()
    public void getBiometricType(PluginCall call) {
        // Empty when the hardware is missing or nothing is enrolled, otherwise some of
        // Fingerprint, Face and Iris in that order.
        List<String> types = biometricVault.getBiometricTypes(getContext());

        JSObject ret = new JSObject();
        JSArray jsonArray = new JSArray();
        for (String type : types) {
            jsonArray.put(type);
        }

        ret.put("biometricTypes", jsonArray);
        call.resolve(ret);
    }

    @PluginMethod()
    public void hasBiometrics(PluginCall call) {
        JSObject ret = new JSObject();
        // True only when the biometric manager reports it can authenticate now, so hardware with
        // nothing enrolled gives false.
        if (biometricVault.hasEnrolledBiometrics(getActivity())) {
            ret.put("hasBiometric", true);
        } else {
            ret.put("hasBiometric", false);
        }

        call.resolve(ret);
    }

    @PluginMethod()
    public void keyExists(PluginCall call) {
        // Resolves with no payload when found; a false answer also makes the vault delete the key
        // and its ciphertext.
        if (biometricVault.keyExists(getActivity(), getKeyNameFromCall(call))) {
            call.resolve();
        } else {
            call.reject(ENCRYPTED_DATA_DO_NOT_EXIST);
        }
    }

    @PluginMethod()
    public void stopBiometrics(PluginCall call) {
        JSObject ret = new JSObject();
        // didStop is false when no prompt was open at the time of the call.
        ret.put("didStop", biometricVault.cancelAuthentication());
        call.resolve(ret);
    }

    @PluginMethod()
    public void store(PluginCall call) {
        // Settles only from a callback; onStored resolves with status success once the ciphertext
        // and IV have been queued for writing.
        biometricVault.encrypt(
                getActivity(),
                getKeyNameFromCall(call),
                getDataFromCall(call),
                getUsageReasonFromCall(call),
                getTitleFromCall(call),
                getCancelBtnTextFromCall(call),
                new BiometricVault.BiometricCallback() {
                    @Override
                    public void onCancelled(String errorCode) {
                        call.reject(errorCode);
                    }

                    @Override
                    public void onError(String errorCode) {
                        call.reject(errorCode);
                    }

                    @Override
                    public void onDecrypted(String data) {
                        // Should never happen
                    }

                    @Override
                    public void onStored() {
                        JSObject ret = new JSObject();
                        ret.put("status", "success");
                        call.resolve(ret);
                    }
                }
        );
    }
}
