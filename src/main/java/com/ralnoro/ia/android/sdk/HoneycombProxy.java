package com.ralnoro.ia.android.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

// The API level 11 calls behind Honeycomb, kept in their own class so that older devices never load them.
class HoneycombProxy {

    void setLoadWithOverviewMode(WebView view) {
        view.getSettings().setLoadWithOverviewMode(true);
    }

    void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Shows or hides the activity's action bar; false when it has none.
     */
    boolean showActionBar(Activity activity, boolean newState) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return false;
        }
        if (newState) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        return true;
    }
}
