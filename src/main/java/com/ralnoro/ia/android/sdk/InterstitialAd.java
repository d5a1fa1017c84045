package com.ralnoro.ia.android.sdk;

import android.content.Context;

// An ad shown full screen over the app once it has loaded.
public class InterstitialAd extends AbstractAd {

    public InterstitialAd(Context context) {
        super(context);
        webView.isInterstitial = true;
    }

    // Shows the loaded ad full screen (InterstitialActivity) until it is closed.
    public void show() {
        webView.showInterstitially(getParentActivity(), this);
    }
}
