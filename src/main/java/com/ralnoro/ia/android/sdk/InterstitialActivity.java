package com.ralnoro.ia.android.sdk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

// This activity class handles the lifecycle rules for an Interstitial.
//
// It is sometimes difficult to get the activity because of Android callback semantics, so it is retrievable from
//  the associated Interstitial object.
//
// Instances of this class will automatically close themselves when an interstitial is closed.
//
public class InterstitialActivity extends LaggingActivity {
    // Assigned in the launch callback.
    protected Interstitial interstitial = null;

    /**
     * requestFeature must happen before any content is set, so the window setup precedes onOpen
     * and setContentView.
     */
    @Override
    void onLaunch(Bundle savedInstanceState, Object retained) {
        interstitial = (Interstitial) retained;

        if (interstitial.isFullScreen()) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
        interstitial.onOpen(this);
        setContentView(interstitial.getView(), interstitial.getView().getLayoutParams());
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the interstitial's delegate rather than finishing directly.
        interstitial.close();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        interstitial.onConfigurationChanged(config);
    }

    // Pass on to interstitial
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // interstitial is still null when onCreate finished early for lack of registered data.
        if (interstitial != null) interstitial.onDestroy();
    }

    @Override
    protected void onStart() {
        // The interstitial hears about visibility before the framework's own onStart and onStop
        // handling.
        interstitial.onVisibilityChange(true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        interstitial.onVisibilityChange(false);
        super.onStop();
    }
};
