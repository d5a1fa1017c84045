package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;

/**
 * Acts as a "fake" Fragment for activities that do not use fragments. The actual message view,
 * the {@link LargeIAMRootView} or {@link SmallIAMRootView}, is hosted inside this wrapper.
 */
public class NonFragmentWrapper extends ShadeView implements BaseRootView.InAppActionListener {

    /**
     * Marks the wrapper's view tag with a fixed string.
     */
    public static final Object TAG_NON_FRAGMENT_WRAPPER = NonFragmentWrapper.class.getName() + ".TAG_NON_FRAGMENT_WRAPPER";

    private BaseRootView.InAppActionListener actionListener;
    private PushData pushData;
    private String graphicPath;

    public NonFragmentWrapper(Activity a, PushData pushData, String graphicPath) {
        super(a);
        // Back keys reach this listener only while the wrapper has focus. Returning true consumes
        // the key so the activity does not also go back.
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismissInApp();
                        return true;
                }

                return false;
            }
        });
        // The generated id is unique within the hierarchy. MobileMessageHelper stores it to find
        // this wrapper again with findViewById.
        setId(View.generateViewId());
        setTag(TAG_NON_FRAGMENT_WRAPPER);
        this.pushData = pushData;
        this.graphicPath = graphicPath;

        BaseRootView inAppView = null;

        // Create the view that is appropriate for the large or small message template
        if ("creative.mobileInAppMessage.large".equals(pushData.template)) {
            LargeIAMRootView rView = new LargeIAMRootView(a, pushData, graphicPath);
            RelativeLayout.LayoutParams lp;

            if (a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp = new RelativeLayout.LayoutParams(ImageHandler.pixelsToDip(a,320), ImageHandler.pixelsToDip(a, 480));
            } else {
                lp = new RelativeLayout.LayoutParams(ImageHandler.pixelsToDip(a, 480), ImageHandler.pixelsToDip(a, 320));
            }

            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // CENTER_IN_PARENT centers on both axes; the two rules above express the same
            // placement.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rView.setLayoutParams(lp);
            inAppView = rView;
        } else if ("creative.mobileInAppMessage.small".equals(pushData.template)) {
            SmallIAMRootView rView = new SmallIAMRootView(a, pushData, graphicPath);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ImageHandler.pixelsToDip(a, 360), ImageHandler.pixelsToDip(a, 76));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            inAppView = rView;
        }

        // Clicking outside of the message dismisses it, as a dialog fragment would.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissInApp();
            }
        });

        if (inAppView != null) {
            inAppView.setInAppActionListener(this);
            addView(inAppView);
        }
    }

    /**
     * Removes this view from its container.
     */
    private void removeFromParent() {
        ViewParent vp = getParent();

        // Without a ViewGroup parent this does nothing, so a repeated dismissal after removal does
        // not throw.
        if (vp instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)vp;
            vg.removeView(this);
        }
    }

    /**
     * Called in order to force the removal of the message from the view hierarchy, and notify the
     * listener that the message was dismissed.
     */
    public void dismissInApp() {
        // remove the self from the view hierarchy
        removeFromParent();

        // With no listener set, the wrapper is only removed and no one is notified.
        if (actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
    }

    @Override
    public void onInAppMessageAction(BaseRootView view, String actionEvent, String link) {
        // remove the self from the view hierarchy
        removeFromParent();

        if (actionListener != null) {
            actionListener.onInAppMessageAction(view, actionEvent, link);
        }
    }

    @Override
    public void onInAppMessageDismiss() {
        // remove the self from the view hierarchy
        removeFromParent();

        if (actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
    }

    public void setInAppActionListener(BaseRootView.InAppActionListener listener) {
        actionListener = listener;
    }
}
