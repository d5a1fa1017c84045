/*
 * Relays each MRAIDWebView callback to whichever AdDelegate is current and keeps a loaded flag
 * along the way. load() clears the flag, onLoaded sets it before subclasses parse the HTML and
 * before the delegate is told, and onLoadFailed clears it again. The owner's delegate is held
 * weakly, so once it is collected the callbacks go to a fresh do-nothing AdDelegate whose will*
 * answers are true. Window visibility changes are passed down so the web view knows whether the ad
 * is really on screen.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

// The view that shows an ad: it holds the ad's MRAIDWebView, loads ad requests into it, hands the
// ad page's HTML to processAdHTML, and tells its AdDelegate what the MRAIDWebView reports.
// The SDK has no default (fallback) ad content, so isDefaultLoaded() is always false.
public abstract class AbstractAd extends RelativeLayout {

    /**
     * The initial AdDelegate has no other strong reference, so it may be collected at any time;
     * adDelegate() covers that case.
     */
    protected WeakReference<AdDelegate> delegate = new WeakReference<AdDelegate>(new AdDelegate());
    protected final MRAIDWebView webView;
    private boolean loaded = false;

    // Kept strongly here: the MRAIDWebView holds its delegate weakly.
    private final MRAIDWebView.Delegate webViewDelegate = new MRAIDWebView.Delegate() {
        @Override
        public void onActionFinished(MRAIDWebView view) {
            adDelegate().onActionFinished(AbstractAd.this);
        }

        @Override
        public void onClosed(MRAIDWebView view) {
            adDelegate().onClosed(AbstractAd.this);
        }

        @Override
        public void onExpandFinished(MRAIDWebView view) {
            adDelegate().onExpandFinished(AbstractAd.this);
        }

        @Override
        public void onLoadFailed(MRAIDWebView view, int errorCode, String description, String failingUrl) {
            // Cleared before the delegate hears of the failure, so isLoaded() is already false
            // inside its callback.
            loaded = false;
            adDelegate().onLoadFailed(AbstractAd.this, errorCode, description, failingUrl);
        }

        @Override
        public void onLoaded(MRAIDWebView view) {
            // Set first, so processAdHTML and the delegate's onLoaded both see isLoaded() as true.
            loaded = true;
            processAdHTML(view.htmlContent());
            adDelegate().onLoaded(AbstractAd.this);
        }

        @Override
        public void onResizeFinished(MRAIDWebView view) {
            adDelegate().onResizeFinished(AbstractAd.this);
        }

        @Override
        public void useCustomClose(MRAIDWebView view, boolean close) {
        }

        @Override
        public boolean willBeginAction(MRAIDWebView view, String url) {
            // A false answer from the delegate vetoes the action; with no live delegate the
            // default answers true.
            return adDelegate().willBeginAction(AbstractAd.this, url);
        }

        @Override
        public boolean willClose(MRAIDWebView view) {
            return adDelegate().willClose(AbstractAd.this);
        }

        @Override
        public boolean willExpand(MRAIDWebView view, String url) {
            return adDelegate().willExpand(AbstractAd.this, url);
        }

        @Override
        public boolean willResize(MRAIDWebView view, Rect resizeRect) {
            return adDelegate().willResize(AbstractAd.this, resizeRect);
        }
    };

    public AbstractAd(Context context) {
        this(context, null);
    }

    public AbstractAd(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Field initialisers run before this line, so the strong webViewDelegate already exists
        // when it is handed over.
        webView = new MRAIDWebView(context, webViewDelegate);
    }

    /**
     * Never returns null: a collected delegate is replaced by a new default one on each call.
     */
    private AdDelegate adDelegate() {
        AdDelegate d = delegate.get();
        return d == null ? new AdDelegate() : d;
    }

    public void setDelegate(AdDelegate adDelegate) {
        // Held weakly, so the caller must keep its own strong reference, or the callbacks fall
        // back to the defaults.
        delegate = new WeakReference<AdDelegate>(adDelegate);
    }

    public void setActionInBrowser(boolean actionInBrowser) {
        webView.setActionInBrowser(actionInBrowser);
    }

    public Activity getParentActivity() {
        // Casts the context, so a view created with a context that is not an Activity throws
        // ClassCastException here.
        return (Activity) getContext();
    }

    public void load(AdRequest request) {
        // Reset before the request starts, so isLoaded() stays false until the new page reports
        // onLoaded.
        loaded = false;
        webView.load(request.getUrl());
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isDefaultLoaded() {
        return false;
    }

    // The ad page's HTML, once it has loaded: subclasses read what they need from it.
    protected void processAdHTML(String adHTML) {
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Reports visible only when both the window and this view are VISIBLE; for example, a
        // VISIBLE window with this view GONE reports false.
        webView.onVisibilityChange(visibility == View.VISIBLE && getVisibility() == View.VISIBLE);
    }
}
