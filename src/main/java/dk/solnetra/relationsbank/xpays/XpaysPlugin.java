/*
 * Exposes Tap and Pay wallet and token operations to JavaScript as a Capacitor plugin named Xpays.
 * load creates the wrapper, the name maps and a data-changed listener. Read-only methods resolve
 * from Task completion listeners. createWallet, pushTokenize and requestDeleteToken instead save
 * the call, launch an activity and settle the call in handleOnActivityResult through
 * TapAndPayResults. Lifecycle hooks unregister the listener on pause and register a fresh one on
 * resume, emitting a data-changed event each time the plugin resumes.
 */
package dk.solnetra.relationsbank.xpays;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

import java.util.List;
import java.util.Locale;


/**
 * requestCodes lists the codes that TapAndPayWrapper uses when starting activities, and Capacitor
 * routes activity results to this plugin by them. A new activity request needs its code added here
 * and in handleOnActivityResult.
 */
@CapacitorPlugin(name = "Xpays", requestCodes = {600615, 600614, 600613})
public class XpaysPlugin extends Plugin {

    private TapAndPayWrapper tapAndPayImpl;
    // This is separate from the wrapper's own TapAndPayMaps; only stateNames is read here.
    private TapAndPayMaps hashMaps;
    // Held so the same listener instance can be removed on pause and replaced on resume.
    private TapAndPay.DataChangedListener dataChangedListener;

    private void notifyOnDataChanged() {
        Log.i("notifyOnDataChanged", "Notifying listeners 'onDataChanged'");
        // The payload repeats the event name under EVENT_KEY, so one JavaScript handler can tell
        // events apart.
        this.notifyListeners(XpaysEvents.DATA_CHANGED, new JSObject().put(XpaysEvents.EVENT_KEY, XpaysEvents.DATA_CHANGED));
    }

    @PluginMethod
    public void createWallet(PluginCall call) {
        // Saved before the wallet activity starts, so that handleOnActivityResult can find and
        // settle it.
        this.saveCall(call);
        tapAndPayImpl.createWallet();
    }

    @PluginMethod
    public void getActiveWalletId(PluginCall call) {
        JSObject ret = new JSObject();
        tapAndPayImpl.getActiveWalletId().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String walletId = (String) task.getResult();
                ret.put("walletId", walletId);
                call.resolve(ret);
            } else {
                Exception e = task.getException();
                // -1 stands for failures that carry no API status and never matches 15002.
                int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                // TapAndPayMaps names 15002 TAP_AND_PAY_NO_ACTIVE_WALLET; any other failure is
                // rejected too.
                if (code == 15002) {
                    call.reject("No active wallet", e);
                } else {
                    call.reject("Unable to get active wallet ID", e);
                }
            }
        });
    }

    @PluginMethod
    public void getDeviceId(PluginCall call) {
        tapAndPayImpl.getStableHardwareId().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                JSObject ret = new JSObject();
                ret.put("deviceId", (String) task.getResult());
                call.resolve(ret);
            } else {
                call.reject("Unable to get Stable Hardware ID", task.getException());
            }
        });
    }

    @PluginMethod
    public void getEnvironment(PluginCall call) {
        tapAndPayImpl.getEnvironment().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                JSObject ret = new JSObject();
                ret.put("environment", (String) task.getResult());
                call.resolve(ret);
            } else {
                call.reject("Unable to determine environment", task.getException());
            }
        });
    }

    @PluginMethod
    public void getTokenStatus(PluginCall call) {
        String tsp = call.getString("tokenServiceProvider");
        String trid = call.getString("tokenReferenceId");
        try {
            // The wrapper throws validation errors before any Task exists, so the catch below
            // rejects the call and no listener is attached.
            tapAndPayImpl.getTokenStatus(tsp, trid).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    TokenStatus status = (TokenStatus) task.getResult();
                    int state = status.getTokenState();
                    boolean isDefaultToken = status.isSelected();
                    JSObject ret = new JSObject();
                    // A state code missing from stateNames is reported as "UNKNOWN" instead of
                    // failing the call.
                    ret.put("status", (String) hashMaps.stateNames.getOrDefault(state, "UNKNOWN"));
                    ret.put("isDefaultToken", isDefaultToken);
                    call.resolve(ret);
                }
                else {
                    call.reject("Failed to get token status", task.getException());
                }
            });
        }
        catch (IllegalArgumentException e) {
            call.reject("IllegalArgumentException", e);
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // A null here means no activity request is pending, so the result is dropped.
        PluginCall call = this.getSavedCall();
        if (call == null) return;

        // Codes outside these three leave the saved call untouched.
        switch (requestCode) {
            case 600615:
                TapAndPayResults.onCreateWalletResult(call, resultCode, data);
                break;
            case 600613:
                TapAndPayResults.onPushTokenizeResult(call, resultCode, data);
                break;
            case 600614:
                TapAndPayResults.onDeleteTokenResult(call, resultCode, data);
                break;
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Stops data-changed events while the plugin is paused; handleOnResume registers a new
        // listener.
        tapAndPayImpl.removeDataChangedListener(this.dataChangedListener);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Emits a data-changed event on every resume, so JavaScript can refresh state that may
        // have changed while the app was paused.
        this.notifyOnDataChanged();
        // Removing the old listener first leaves only the new one registered, which also covers
        // the first resume after load, when no pause has removed it.
        this.tapAndPayImpl.removeDataChangedListener(this.dataChangedListener);
        this.dataChangedListener = this.tapAndPayImpl.createDataChangedListener(this::notifyOnDataChanged);
        this.tapAndPayImpl.registerDataChangedListener(this.dataChangedListener);
    }

    @PluginMethod
    public void isTokenized(PluginCall call) {
        Log.i("isTokenized", "Called plugin method isTokenized");
        Integer lastDigits = call.getInt("cardLastDigits");
        String network = call.getString("cardNetwork");
        String tsp = call.getString("tokenServiceProvider");
        // Only cardLastDigits is checked here. A missing network or provider reaches the wrapper
        // as null and is rejected there as IllegalArgumentException.
        if (lastDigits == null) {
            call.reject("cardLastDigits must be provided");
            return;
        }

        try {
            tapAndPayImpl.isTokenized(lastDigits, network, tsp).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    JSObject ret = new JSObject();
                    Object isTokenized = task.getResult();
                    ret.put("isTokenized", isTokenized);
                    call.resolve(ret);
                } else {
                    call.reject("Unable to determine if the card is tokenized", task.getException());
                }
            });
        }
        catch (IllegalArgumentException ae) {
            call.reject("IllegalArgumentException", ae);
        }
    }

    @PluginMethod
    public void listTokens(PluginCall call) {
        tapAndPayImpl.listTokens().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                List<TokenInfo> tokens = (List<TokenInfo>) task.getResult();
                JSObject ret = new JSObject();
                // The parallel mapping still keeps list order, because toArray respects the
                // encounter order of the list's stream.
                JSObject[] tokenObjects = tokens.stream().parallel().map(TapAndPayResults::toJsObject).toArray(JSObject[]::new);
                JSArray jsArray = JSArray.from(tokenObjects);
                ret.put("tokens", jsArray);
                call.resolve(ret);
            }
            else {
                call.reject("Failed to get token list for active wallet.", task.getException());
            }

        });

    }


    @Override
    public void load() {
        // Every plugin method and lifecycle hook uses tapAndPayImpl, so they depend on load having
        // run first.
        tapAndPayImpl = new TapAndPayWrapper(getActivity());
        hashMaps = new TapAndPayMaps();
        this.dataChangedListener = this.tapAndPayImpl.createDataChangedListener(this::notifyOnDataChanged);
        this.tapAndPayImpl.registerDataChangedListener(this.dataChangedListener);
    }

    @PluginMethod
    public void pushTokenize(PluginCall call) {
        String opc = call.getString("opaquePaymentCard");
        // Rejected before saveCall, so no call is left saved.
        if (opc == null) {
            call.reject("NO_OPC");
            return;
        }
        String network = call.getString("cardNetwork");
        String tsp = call.getString("tokenServiceProvider");
        Integer lastDigitsInt = call.getInt("cardLastDigits");
        if (lastDigitsInt == null) {
            call.reject(String.format(Locale.getDefault(), "Invalid cardLastDigits %04d", lastDigitsInt));
            return;
        }
        String name = call.getString("displayName");
        // The call is saved before the wrapper validates input and starts the activity. If
        // validation throws, the catch rejects the call and frees it, so a later activity result
        // cannot settle it again.
        this.saveCall(call);
        try {
            tapAndPayImpl.pushTokenize(opc, network, tsp, name, lastDigitsInt);
        }
        catch (IllegalArgumentException e) {
            call.reject("IllegalArgumentException", e);
            this.freeSavedCall();
        }
    }

    @PluginMethod
    public void requestDeleteToken(PluginCall call) {
        String tid = call.getString("tokenReferenceId");
        String tsp = call.getString("tokenServiceProvider");
        // This follows the same save-then-free pattern as pushTokenize. tokenReferenceId is not
        // checked and goes to the client as given, possibly null.
        this.saveCall(call);
        try {
            tapAndPayImpl.requestDeleteToken(tid, tsp);
        }
        catch (IllegalArgumentException e) {
            call.reject("IllegalArgumentException", e);
            this.freeSavedCall();
        }
    }

}
