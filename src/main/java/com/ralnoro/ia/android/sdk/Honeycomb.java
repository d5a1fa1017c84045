package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

// This whole class is a courtesy to allow this library to gracefully operate below API level 11.

public class Honeycomb {
// Proxy API for honeycomb functionality.
    private static HoneycombProxy proxy = createProxy();

    /**
     * ActionBar exists only from API level 11. If the lookup fails, proxy stays null and every
     * wrapper below does nothing.
     */
    private static HoneycombProxy createProxy() {
        try {
            Class.forName("android.app.ActionBar");
            return new HoneycombProxy();
        } catch (Exception e) {}
        return null;
    }

    protected static boolean running() { return proxy != null; }

    protected static void setLoadWithOverviewMode(WebView view) {
        if (running()) {
            proxy.setLoadWithOverviewMode(view);
        }
    }

    protected static void setViewAlpha(View view, float alpha) {
        if (running()) {
            proxy.setViewAlpha(view, alpha);
        }
    }

    /**
     * Returns false whenever the proxy is absent, without touching the activity.
     */
    protected static boolean showActionBar(Activity activity, boolean newState) {
        if (running()) {
            return proxy.showActionBar(activity, newState);
        }
        return false;
    }
}
