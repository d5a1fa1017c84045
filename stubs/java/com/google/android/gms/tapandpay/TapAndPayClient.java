/*
 * Keeps a single wallet for the whole process in static fields, and walletId, hardwareId and
 * TOKENS are read and changed under the TOKENS lock. pushTokenize needs a wallet from an earlier
 * successful createWallet, or else it answers NO_ACTIVE_WALLET. Each flow that succeeds posts the
 * listeners' onDataChanged to the main looper and then hands its result to the activity's UI
 * thread.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TapAndPay client: a wallet on this machine, kept for the life of the process,
 * that the calls really act on. Reads answer at once through Tasks; the flows the wallet app would
 * show (create wallet, push tokenize, delete token) answer through the activity result for the
 * request code they were given. Settings (system properties): tapandpay.environment (default
 * SANDBOX), tapandpay.hardwareId (default made once), and tapandpay.answer, what the user does in
 * the wallet app's flows: ok (default), cancel, or attestation (the device fails attestation).
 */
public class TapAndPayClient {
    private static final int NO_ACTIVE_WALLET = 15002;
    private static final int TOKEN_NOT_FOUND = 15003;
    private static final int ATTESTATION_ERROR = 15005;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<TapAndPay.DataChangedListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<TokenInfo> TOKENS = new ArrayList<>();
    private static String walletId;
    private static String hardwareId;

    private final Activity activity;

    TapAndPayClient(Activity activity) {
        this.activity = activity;
    }

    public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
        LISTENERS.add(listener);
    }

    public void removeDataChangedListener(TapAndPay.DataChangedListener listener) {
        LISTENERS.remove(listener);
    }

    public void createWallet(Activity activity, int requestCode) {
        int result = userAnswer();
        if (result == Activity.RESULT_OK) {
            synchronized (TOKENS) {
                if (walletId == null) {
                    walletId = UUID.randomUUID().toString();
                }
            }
            dataChanged();
        }
        deliverResult(activity, requestCode, result, null);
    }

    public Task<String> getEnvironment() {
        return Tasks.forResult(System.getProperty("tapandpay.environment", "SANDBOX"));
    }

    public Task<String> getStableHardwareId() {
        synchronized (TOKENS) {
            if (hardwareId == null) {
                hardwareId = System.getProperty("tapandpay.hardwareId", UUID.randomUUID().toString().replace("-", ""));
            }
            return Tasks.forResult(hardwareId);
        }
    }

    public Task<String> getActiveWalletId() {
        synchronized (TOKENS) {
            return walletId == null ? failure(NO_ACTIVE_WALLET) : Tasks.forResult(walletId);
        }
    }

    public Task<TokenStatus> getTokenStatus(int tokenServiceProvider, String issuerTokenId) {
        synchronized (TOKENS) {
            for (TokenInfo token : TOKENS) {
                if (token.getTokenServiceProvider() == tokenServiceProvider && token.getIssuerTokenId().equals(issuerTokenId)) {
                    // Every stored token reports TOKEN_STATE_ACTIVE in this stub, whereas the real
                    // client gives the token's actual state, such as pending or suspended.
                    return Tasks.forResult(new TokenStatus(TapAndPay.TOKEN_STATE_ACTIVE, token.getIsDefaultToken()));
                }
            }
        }
        return failure(TOKEN_NOT_FOUND);
    }

    /** Adds a token for the card; the first token of the wallet becomes its default. */
    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        int result = userAnswer();
        Intent data = null;
        if (result == Activity.RESULT_OK) {
            synchronized (TOKENS) {
                if (walletId == null) {
                    result = NO_ACTIVE_WALLET;
                } else {
                    String tokenId = UUID.randomUUID().toString();
                    String dpanLastFour = String.format("%04d", RANDOM.nextInt(10_000));
                    CharSequence issuer = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
                    TOKENS.add(new TokenInfo(tokenId, issuer.toString(), request.getLastDigits(), dpanLastFour,
                            request.getTokenServiceProvider(), request.getNetwork(), TOKENS.isEmpty(), request.getDisplayName()));
                    data = new Intent().putExtra("extra_issuer_token_id", tokenId);
                }
            }
        }
        if (data != null) {
            dataChanged();
        }
        deliverResult(activity, requestCode, result, data);
    }

    public Task<Boolean> isTokenized(IsTokenizedRequest request) {
        synchronized (TOKENS) {
            for (TokenInfo token : TOKENS) {
                if (token.getFpanLastFour().equals(request.getIdentifier()) && token.getNetwork() == request.getNetwork()
                        && token.getTokenServiceProvider() == request.getTokenServiceProvider()) {
                    return Tasks.forResult(true);
                }
            }
        }
        return Tasks.forResult(false);
    }

    public Task<List<TokenInfo>> listTokens() {
        synchronized (TOKENS) {
            return walletId == null ? failure(NO_ACTIVE_WALLET) : Tasks.forResult(new ArrayList<>(TOKENS));
        }
    }

    public void requestDeleteToken(Activity activity, String issuerTokenId, int tokenServiceProvider, int requestCode) {
        int result = userAnswer();
        if (result == Activity.RESULT_OK) {
            boolean removed;
            synchronized (TOKENS) {
                removed = TOKENS.removeIf(token -> token.getIssuerTokenId().equals(issuerTokenId)
                        && token.getTokenServiceProvider() == tokenServiceProvider);
            }
            if (removed) {
                dataChanged();
            } else {
                result = Activity.RESULT_CANCELED;
            }
        }
        deliverResult(activity, requestCode, result, null);
    }

    private static <T> Task<T> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }

    private static int userAnswer() {
        switch (System.getProperty("tapandpay.answer", "ok")) {
            case "cancel":
                return Activity.RESULT_CANCELED;
            case "attestation":
                return ATTESTATION_ERROR;
            default:
                return Activity.RESULT_OK;
        }
    }

    private static void dataChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TapAndPay.DataChangedListener listener : LISTENERS) {
                listener.onDataChanged();
            }
        });
    }

    /** The wallet app's flow ends: the activity gets its result, as from startActivityForResult. */
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No wallet activity is started in this stub: onActivityResult is called directly on the
        // UI thread, so the calling activity is never paused and resumed as it is when the wallet
        // app's flow runs.
        activity.runOnUiThread(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
