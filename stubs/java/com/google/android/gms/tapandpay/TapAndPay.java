package com.google.android.gms.tapandpay;

import android.app.Activity;

/**
 * Stand-in for Google's TapAndPay issuer SDK, which no registry serves: the entry point and the
 * constants the app uses. The constant values are this stand-in's own; TapAndPayClient keeps the
 * wallet on this machine.
 */
public final class TapAndPay {
    public static final int CARD_NETWORK_VISA = 1;
    public static final int CARD_NETWORK_MASTERCARD = 2;
    public static final int TOKEN_PROVIDER_VISA = 1;
    public static final int TOKEN_PROVIDER_MASTERCARD = 2;
    public static final int TOKEN_STATE_UNTOKENIZED = 1;
    public static final int TOKEN_STATE_PENDING = 2;
    public static final int TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION = 3;
    public static final int TOKEN_STATE_SUSPENDED = 4;
    public static final int TOKEN_STATE_ACTIVE = 5;
    public static final int TOKEN_STATE_FELICA_PENDING_PROVISIONING = 6;

    private TapAndPay() {
    }

    public interface DataChangedListener {
        void onDataChanged();
    }

    public static TapAndPayClient getClient(Activity activity) {
        return new TapAndPayClient(activity);
    }
}
