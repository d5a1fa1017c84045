package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The view of an in-app message, built from its push data and downloaded graphic. Taps on its
 * actions and on close go to the InAppActionListener.
 */
public abstract class BaseRootView extends LinearLayout {

    public interface InAppActionListener {
        void onInAppMessageAction(BaseRootView v, String event, String link);

        void onInAppMessageDismiss();
    }

    protected InAppActionListener inAppActionListener;

    public BaseRootView(Context context, PushData pushData, String imagePath) {
        super(context);
    }

    public void setInAppActionListener(InAppActionListener inAppActionListener) {
        this.inAppActionListener = inAppActionListener;
    }
}
