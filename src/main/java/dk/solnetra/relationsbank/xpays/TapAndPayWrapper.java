/*
 * Wraps the Tap and Pay client for one Activity and converts plugin-level strings into library
 * constants before each request. Query methods return the client's Task unchanged, so the caller
 * attaches the listeners. createWallet, pushTokenize and requestDeleteToken instead start an
 * activity with a fixed request code, and the result arrives later in
 * XpaysPlugin.handleOnActivityResult. Provider and network names are looked up in this class's own
 * TapAndPayMaps. An unknown or null name throws IllegalArgumentException synchronously, before any
 * client call, which is why the plugin wraps these calls in try/catch.
 */
package dk.solnetra.relationsbank.xpays;

import android.app.Activity;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Locale;


public class TapAndPayWrapper {

    private final TapAndPayClient client;
    private final Activity activity;
    private final TapAndPayMaps maps = new TapAndPayMaps();

    public TapAndPayWrapper(Activity activity) {
        this.activity = activity;
        this.client = TapAndPay.getClient(this.activity);
    }

    public void registerDataChangedListener(TapAndPay.DataChangedListener dataChangedListener) {
        client.registerDataChangedListener(dataChangedListener);
    }

    public void createWallet() {
        // The codes 600615, 600613 and 600614 must match the requestCodes in the plugin annotation
        // and the switch in handleOnActivityResult, or their results are never routed back.
        client.createWallet(activity, 600615);
    }

    /**
     * Adapts the plugin's callback to the library listener interface. Each call returns a new
     * listener object, so removing it later requires keeping this exact reference.
     */
    public TapAndPay.DataChangedListener createDataChangedListener(DataChangedCallback callback) {
        return new TapAndPay.DataChangedListener() {
            @Override
            public void onDataChanged() {
                callback.onChanged();
            }
        };
    }

    public Task getEnvironment() {
        return client.getEnvironment();
    }

    public Task getStableHardwareId() {
        return client.getStableHardwareId();
    }

    public Task getTokenStatus(String tsp, String trid) {
        // HashMap.get(null) returns null, so a missing tokenServiceProvider fails the same way as
        // an unknown one.
        Integer tspCode = (Integer) maps.providerCodes.get(tsp);
        if (tspCode == null) {
            throw new IllegalArgumentException(String.format("Invalid tokenServiceProvider %s", tsp));
        }
        return client.getTokenStatus(tspCode, trid);
    }

    public Task getActiveWalletId() {
        return client.getActiveWalletId();
    }

    public void pushTokenize(String pan, String network, String tsp, String name, int lastDigits) {
        // %04d pads to at least four digits: 123 becomes "0123", while 12345 stays "12345" because
        // the width is a minimum, not a cap.
        String lastDigitsStr = String.format("%04d", lastDigits);
        // The opaque payment card string from the plugin is passed on as its UTF-8 bytes.
        byte[] data = pan.getBytes(StandardCharsets.UTF_8);

        // Map Java-friendly inputs to constants used by GMS
        Integer networkCode = (Integer) maps.networkCodes.get(network);
        Integer tspCode = (Integer) maps.providerCodes.get(tsp);
        if (networkCode == null) {
            throw new IllegalArgumentException(String.format("Invalid cardNetwork '%s'.", network));
        }
        if (tspCode == null) {
            throw new IllegalArgumentException(String.format("Invalid tokenServiceProvider '%s'.", tsp));
        }
        lastDigitsStr = String.format(Locale.getDefault(), "%04d", lastDigits);

        PushTokenizeRequest request = new PushTokenizeRequest.Builder()
                .setOpaquePaymentCard(data)
                .setNetwork(networkCode)
                .setTokenServiceProvider(tspCode)
                .setDisplayName(name)
                .setLastDigits(lastDigitsStr)
                .build();
        client.pushTokenize(activity, request, 600613);
    }

    public Task isTokenized(int lastDigits, String network, String tsp) {
        Integer networkCode = (Integer) maps.networkCodes.get(network);
        Integer tspCode = (Integer) maps.providerCodes.get(tsp);
        if (networkCode == null) {
            throw new IllegalArgumentException(String.format("Invalid cardNetwork %s", network));
        }
        if (tspCode == null) {
            throw new IllegalArgumentException(String.format("Invalid tokenServiceProvider %s", tsp));
        }
        IsTokenizedRequest req = new IsTokenizedRequest.Builder()
                .setIdentifier(String.format(Locale.getDefault(), "%04d", lastDigits))
                .setNetwork(networkCode)
                .setTokenServiceProvider(tspCode)
                .build();
        return client.isTokenized(req);
    }

    public Task listTokens() {
        return client.listTokens();
    }

    public void removeDataChangedListener(TapAndPay.DataChangedListener dataChangedListener) {
        client.removeDataChangedListener(dataChangedListener);
    }

    public void requestDeleteToken(String tid, String tsp) {
        Integer tspCode = (Integer) maps.providerCodes.get(tsp);
        if (tspCode == null) {
            throw new IllegalArgumentException(String.format("Invalid tokenServiceProvider %s", tsp));
        }
        client.requestDeleteToken(activity, tid, tspCode, 600614);
    }
}
