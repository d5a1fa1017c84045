package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;

// Note that this holds no UI resources. This object is associated with one instance of the activity that implements
//  WebView.
@SuppressWarnings("unused")
public class InterstitialWebBrowser {
    public interface Delegate {
        void onClose();
    };

    // The activity view that is created when asked to open.
    private InterstitialWebActivity activity;

    // The url to be loaded when the activity is opened.
    private String url;

    /**
     * Non-null only between onOpen and onClose.
     */
    InterstitialWebActivity getActivity() { return activity; }

    // Delegate to receive callbacks
    private InterstitialWebBrowser.Delegate delegate;

    public InterstitialWebBrowser() {
        activity = null;
    }

    protected void close() {
        // Finish the activity if one is open.
        if (activity != null) activity.finish();
    }

    protected String getUrl() {
        return url;
    }

    /**
     * Reached from the activity's onDestroy unless it was a soft destroy. The delegate is notified
     * once and then dropped, so a second call notifies no one.
     */
    protected void onClose() {
        // Notify the delegate
        if (delegate != null) delegate.onClose();
        // Clear resources and disassociate from the delegate
        activity = null;
        delegate = null;
    }

    protected void onOpen(InterstitialWebActivity activity) {
        // Called when the activity is first created.
        this.activity = activity;
    }

    // Open the WebView activity. The UI runs in the activity, but the required state is here.
    protected void show(Context context, String url, InterstitialWebBrowser.Delegate delegate) {
        // url and delegate are set before start, because the activity reads the URL in its
        // onStart.
        this.url = url;
        this.delegate = delegate;
        LaggingActivity.start(context, InterstitialWebActivity.class, this);
    }
}
