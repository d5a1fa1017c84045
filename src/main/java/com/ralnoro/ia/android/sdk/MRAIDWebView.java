/*
 * Hosts ad content in a WebView inside a RelativeLayout and runs the native side of the MRAID
 * bridge. ContentLoadingTask fetches the page on a background thread, and the result is loaded
 * into the WebView; the page then talks back through "mraid:" navigations that processMraidCommand
 * dispatches, and the SDK pushes values into the page as window.mraidBridge calls sent through
 * javascript: URLs. Behaviour is driven by one current MRAIDState object, which normally installs
 * itself as the WebView's client when entered. setState swaps the state, calls enterFromState,
 * refreshes the position and tells the page when the state name changes. Expanded, resized,
 * link-opened and interstitial states move the view elsewhere and wrap the prior state in
 * MRAIDNestedState so that closing returns to it, while the host app is consulted and told of
 * events through a weakly held Delegate.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Display Mobile Rich Media Ad Interface Definitions (MRAID) content.
 *
 * <p>MRAID content is loaded into the MRAIDWebView via the load method.
 * When displayed in an MRAIDWebView, Ad content is granted permission
 * to access native device functionality via the mraid bridge.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MRAIDWebView extends RelativeLayout {

    // Shared sentinel compared with equals: a resizeRect equal to it means no resize properties
    // are set, and starting the rects at it makes the first real measurement count as a change.
    private static final Rect EMPTY_RECT = new Rect(0, 0, 0, 0);
    // Static, so it applies to every instance; it is sent to the page by mraidSetTracing once the
    // page reports "loaded", and it gates mraidTrace.
    public static boolean mraidTracing = true;

    // Taken from the first WebView created and shared by all instances; it is handed to
    // ContentLoadingTask so the ad fetch uses the same user agent as the WebView.
    private static String userAgent;
    // Combined with hasTelephony in isSmsSupported; supportTelephone does the same for
    // isTelephonySupported.
    public static boolean supportSMSText = true;
    public static boolean supportTelephone = true;
    public static boolean supportCalendar = false;
    public static boolean supportPicture = false;

    // Width and height pair used for the screen size and the expand size; expandSize goes through
    // dipsToPixels in expansionLayout, so it is treated as dips there.
    private  class Dimensions {
        public int width;
        public int height;
        Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
        /**
         * True only when both width and height are equal, e.g. 320x480 matches 320x480 but not
         * 320x481.
         */
        boolean matches(Dimensions d) {
            return (width == d.width) && (height == d.height);
        }
    }

    // Rebuilt by refreshSizes whenever the screen or app rect changes.
    private Dimensions screenSize;
    // Set by setExpandProperties; while expandFullScreen holds, every refreshSizes resets it to
    // screenSize.
    private Dimensions expandSize;

    // Rect of the resized ad, built from currentPosition plus the requested offset;
    // applyResizeProperties resets it to EMPTY_RECT first and stores a new value only when every
    // check passes.
    private Rect resizeRect;
    // Layout for the wrapper that holds the resized WebView, with margins placing it at
    // resizeRect; MRAIDResized reads it.
    private RelativeLayout.LayoutParams resizeLayout;
    // Layout for the close tap area inside the resized ad, with rules chosen from the
    // closePosition argument.
    private RelativeLayout.LayoutParams closeAreaLayout;
    // Read once from the PackageManager feature list; it is false when the context is not an
    // Activity.
    private final boolean hasTelephony;
    // Filled from page script via receiveInnerHTML and reset to an empty string each time a load
    // begins.
    protected String innerHTML;
    // Fallback used by getDelegate once the weak reference to the app's delegate is cleared.
    protected BenignDelegate benignDelegate = new BenignDelegate();
    // A no-argument Handler binds to the Looper of the constructing thread, so postToUI runs work
    // on that thread.
    protected Handler uiHandler = new Handler();
    // Passed to the page as the second sdkReady argument.
    public boolean isInterstitial = false;

    // Weak references keep this view from holding the Activity and the delegate alive.
    protected WeakReference<Activity> parentActivity;
    protected WeakReference<Delegate> delegate;
    // Supplies the screen, app and view rects plus the dip conversions used by positioning and
    // resizing.
    protected DisplayHelper displayHelper;
    protected WebView webView;

    // Sets the state fields first, because updatePosition and refreshSizes at the end of the
    // constructor read them.
    public MRAIDWebView(Context parentContext, Delegate delegate) {
        super(parentContext);
        // Starting at EMPTY_RECT makes the first refreshSizes and updatePosition see a change and
        // store real values.
        screenRect = appRect = currentPosition = EMPTY_RECT;
        expandFullScreen = true;
        useCustomClose = false;
        orientation = -1;           //  -1 is 'undefined' on Android
        actionInBrowser = false;

        // Assigned directly instead of through setState, because setState reads the previous
        // state's name and there is none yet; enterFromState is therefore not run for this object.
        state = new MRAIDNotLoaded();

        // Only an Activity context gets a WebView; otherwise webView, displayHelper and delegate
        // stay null and only the error below is logged.
        if (parentContext instanceof Activity) {
            parentActivity = new WeakReference<>((Activity) parentContext);
            this.delegate = new WeakReference<>(delegate);
            displayHelper = new DisplayHelper(parentActivity.get());

            enableWebViewDebugging();

            webView = new WatchableWebView(parentActivity.get());
            // Exposes JsBridge to page script as window.SASIA_MRAID, which the executeJavaScript
            // wrapper calls to return results.
            webView.addJavascriptInterface(new JsBridge(), "SASIA_MRAID");
            // A scale of 0 leaves the initial zoom to the WebView's default; setScale can change
            // it later.
            webView.setInitialScale(0);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebChromeClient(new WebChromeClient());

            //  enable hardware acceleration for the hosting window
            Window window = parentActivity.get().getWindow();
            // Turns on hardware acceleration for the whole host window, not only this view.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // Only the first instance records the user agent; later ones reuse the static value.
            if (userAgent == null) {
                userAgent = webView.getSettings().getUserAgentString();
            }
            PackageManager packageMgr = parentActivity.get().getPackageManager();
            hasTelephony = packageMgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Passing false keeps the WebView's current layout params while adding it to this
            // layout.
            returnWebViewToContainer(false);

            // At this point mraidLoaded is false, so the position and size pushes inside
            // updatePosition are dropped and only the local fields are filled.
            clearResizeRect();  //  sets the resizeRect
            updatePosition();

        } else {
            hasTelephony = false;
            Log.e(MRAIDWebView.class.getSimpleName(),
                    "Parent context is not an Activity.  Unable to configure Ad content.");
        }
    }

    //
    //  MRAID APIs
    //

    private int orientation;

    // The app rect bounds the checks in applyResizeProperties; currentPosition is the WebView's
    // last measured rect.
    private Rect screenRect;
    private Rect appRect;
    private Rect currentPosition;

    // When true, expandSize follows the screen size on every refresh and expansionLayout uses
    // MATCH_PARENT.
    private boolean expandFullScreen;
    // Reported in sdkReady and turned into its inverse for an interstitial's usesCloseIcon.
    private boolean useCustomClose;
    // When true, openLink sends http and https links to an external app instead of the in-app
    // browser.
    private boolean actionInBrowser;

    // Last viewability sent to the page; setIsViewable is sent only when it changes.
    protected boolean visible = true;
    // Prefix counter for trace messages, reset to zero when a load begins.
    protected int numTraces = 0;
    // Gate for every mraidExecute call: set when the page sends "loaded", cleared when a new load
    // starts, so calls made before the page's bridge exists are dropped.
    protected boolean mraidLoaded = false;

    private MRAIDState state;

    protected void mraidAdTrace(String s) {
        mraidTrace("AD", s);
    }

    // Both parts are escaped by jsStringContent so they can sit inside the single-quoted literals
    // of the error(...) call.
    public void mraidError(String action, String message) {
        mraidExecute("error('" + jsStringContent(action) + "','" + jsStringContent(message) + "')");
    }

    private static String jsStringContent(String s) {
        String value = String.valueOf(s);
        // Sixteen characters of headroom for the growth escaping adds.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3c"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Sends a fire-and-forget call with no return value, e.g. "setState('default')" becomes
    // javascript:window.mraidBridge.setState('default'); and anything sent before mraidLoaded is
    // discarded.
    protected void mraidExecute(String command, boolean doTrace) {
        if (!mraidLoaded) return;
        String cmd = "window.mraidBridge." + command + ";";
        if (doTrace) mraidSdkTrace("Called " + cmd);
        webView.loadUrl("javascript:" + cmd);
    }

    protected void mraidExecute(String command) {
        mraidExecute(command, true);
    }

    protected void mraidJsTrace(String s) {
        mraidTrace("JS", s);
    }

    // Sends the app width and height followed by the screen width and height; refreshSizes calls
    // it only when either rect changed.
    protected void mraidOrient() {
        mraidExecute("setMaxSize(" + appRect.width() + "," + appRect.height() + ","
                + screenRect.width() + "," + screenRect.height() + ")");
    }

    // Sent after every processed command with tracing off, so it adds nothing to the trace count.
    protected void mraidSdkDone() {
        mraidExecute("sdkExecutionDone()", false);
    }

    protected final void mraidSdkError(String s) {
        mraidSdkTrace("Error: " + s);
    }

    // Sends nothing until the page has reported "loaded" and the state has left "loading". The
    // "loaded" command and the page-finished handler both call it, so whichever of the two happens
    // second is the one that sends sdkReady.
    protected void mraidSdkReady() {
        if (mraidLoaded && (state != null) && !state.mraidStateValue().equals("loading")) {
            // Clearing both rects makes the following updatePosition treat the app rect and view
            // rect as changed, so setMaxSize and setPosition are resent just before sdkReady.
            appRect = currentPosition = EMPTY_RECT;

            updatePosition();

            // Argument order is custom close, interstitial, quoted state name, viewable, SMS,
            // telephone, picture, calendar, e.g.
            // sdkReady(false,false,'default',true,true,true,false,false).
            String tag = "sdkReady(" + useCustomClose
                    + "," + isInterstitial
                    + "," + "'" + (state == null ? "null-state" : state.mraidStateValue()) + "'"
                    + "," + visible //  isViewable
                    + "," + isSmsSupported()
                    + "," + isTelephonySupported()
                    + "," + isPictureSupported()
                    + "," + isCalendarSupported()
                    + ")";

            mraidExecute(tag);
        }
    }

    protected void mraidSdkTrace(String s) {
        mraidTrace("SDK", s);
    }

    // Called by the default state on each entry and each position change.
    protected void mraidSetDefaultPosition() {
        mraidExecute("setDefaultPosition()");
    }

    // Sends left, top, width and height; a currentPosition of Rect(10,20,330,70) becomes
    // setPosition(10,20,320,50).
    protected void mraidSetPosition() {
        mraidExecute("setPosition(" + currentPosition.left + "," + currentPosition.top + ","
                + currentPosition.width() + "," + currentPosition.height() + ")");
    }

    // Sends the current state's name; setState calls it only when the name changes, and
    // MRAIDResized.resize calls it directly.
    protected void mraidSetState() {
        if (state != null) {
            String cmd = "setState('" + state.mraidStateValue() + "')";
            mraidExecute(cmd);
        }
    }

    /**
     *  Enable or disable log messages from within the MRAID runtime
     */
    public void mraidSetTracing() {
        // Sends the static mraidTracing flag as a JavaScript boolean.
        mraidExecute("setTracing(" + mraidTracing + ")");
    }

    // onVisibilityChange calls this only after visible has actually changed.
    protected void mraidSetVisibility() {
        mraidExecute("setIsViewable(" + visible + ")");
    }

    // Builds a tag such as "MRAID-TRACE-SDK" and a numbered message; numTraces advances only while
    // mraidTracing is set, so the third traced call reads "3: ...".
    protected void mraidTrace(String type, String s) {
        if (mraidTracing) {
            String trace = "MRAID-TRACE-" + type;
            String msg = ++numTraces + ": " + s;
        }
    }

    // Re-measures after every size change so the page receives the new setPosition and the state
    // gets onPositionChanged.
    protected class WatchableWebView extends WebView {
        WatchableWebView(Activity parentActivity) {
            super(parentActivity);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            updatePosition();
        }
    }

    // Methods here are reachable from page script; they run on a WebView background thread, not
    // the UI thread.
    private class JsBridge {

        @JavascriptInterface
        public void receiveInnerHTML(String html) {
            // Stored without a state check, so it is kept whatever state is current.
            innerHTML = html;
        }

        @JavascriptInterface
        public void receiveJSString(String s) {
            // Forwards to the current state; only MRAIDLoaded and its subclasses act on the value,
            // which completes a waiting executeJavaScript.
            deliverJSString(s);
        }
    }

    //
    //  UI callbacks
    //

    public void onVisibilityChange(boolean isVisible) {
        // The position is refreshed on every call, even when visibility is unchanged.
        updatePosition();
        if (visible != isVisible) {
            visible = isVisible;
            mraidSetVisibility();
        }
    }

    // refreshSizes runs first so appRect and screenRect are current; the page and the state hear
    // of a move only when the measured view rect differs from currentPosition.
    private void updatePosition() {
        refreshSizes();

        Rect viewRect = displayHelper.viewRect(webView);

        if (!viewRect.equals(currentPosition)) {
            currentPosition = viewRect;
            mraidSetPosition();
            if (state != null) {
                // The default state answers this by sending setDefaultPosition.
                state.onPositionChanged();
            }
        }
    }

    // May run on the bridge thread, since JsBridge calls it directly.
    private void deliverJSString(String s) {
        if (state != null) {
            state.receiveJSString((s));
        }
    }

    //
    //  JavaScript
    //  --
    //  Runs the script and returns the value it reports back through receiveJSString,
    //  or null if no value arrives within three seconds.
    //

    public String executeJavaScript(String js, String returnValueId) {
        // Only states derived from MRAIDLoaded run the script; all others return null at once.
        return state == null ? null : state.executeJavaScript(js, returnValueId);
    }

    //
    //  JavaScript helpers
    //

    private int parseIntOrDefault(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    // Opens the video URL with an external viewer; failures are reported to the page under
    // "playVideo".
    private void playVideoUrl(String url) {
        openExternalUri("playVideo", Uri.parse(url));
    }

    // "portrait" and "landscape" force sensor-based portrait or landscape; any other value gives
    // UNSPECIFIED when changes are allowed and LOCKED otherwise, e.g. (false, "none") locks the
    // current orientation.
    private void applyOrientationProperties(boolean allowOrientationChange,
                                                String forceOrientation) {
        if (forceOrientation.equals("portrait")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (forceOrientation.equals("landscape")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            orientation = allowOrientationChange ?
                          ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                          ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }

        // Interstitial states apply the new orientation to their window here; other states ignore
        // it.
        if (state != null) {
            state.onOrientationPropertiesChanged();
        }
        refreshSizes();
    }

    /**
     * Sets the resize rectangle and the position of the close event region.
     * Both the width and the height must be at least the size of the close
     * event region (50 dips).
     *
     * @param offset  The offset and size of the resized ad, relative to the
     *                current position of the ad.
     * @param closePosition    The position of the close event region in the
     *                         resized ad.
     * @param allowOffscreen   If false, the resized ad is moved so that it lies
     *                         within the app area.  The close event region must
     *                         always appear entirely on-screen.
     */
    private void applyResizeProperties(Rect offset, String closePosition, boolean allowOffscreen) {
        // Clearing first means a rejected request also discards any earlier resize rect, so a
        // later resize reports that properties are not set.
        clearResizeRect();
        // Refreshes currentPosition and appRect, which the offset and bounds checks below rely on.
        updatePosition();

        int w = offset.width();
        int h = offset.height();

        // Example: currentPosition at left 0, top 100 with an offset rect of (10, -20) sized
        // 300x250 gives newRect (10, 80, 310, 330).
        Rect newRect = new Rect(currentPosition.left + offset.left,
                                currentPosition.top + offset.top,
                                0, 0);
        newRect.right = newRect.left + w;
        newRect.bottom = newRect.top + h;

        if (!allowOffscreen) {
            // An ad larger than the app area can never fit on screen, so this is refused instead
            // of moved.
            if (offset.width() > appRect.width() || offset.height() > appRect.height()) {
                mraidError("setResizeProperties", "resizeProperties would make ad larger than the app area.");
                return;
            }
            // Moves the rect back inside the app area: with appRect (0,0,1080,1920) and newRect
            // (900,80,1200,330), right overflows by 120, so destLeft becomes 780 and the result is
            // (780,80,1080,330); a negative top is first raised to appRect.top.
            if (!appRect.contains(newRect)) {
                int destLeft = Math.max(newRect.left, appRect.left);
                int destTop = Math.max(newRect.top, appRect.top);

                int overflow = appRect.right - newRect.right;
                if (overflow < 0) {
                    destLeft += overflow;
                }
                overflow = appRect.bottom - newRect.bottom;
                if (overflow < 0) {
                    destTop += overflow;
                }
                newRect = new Rect(destLeft, destTop, destLeft + offset.width(), destTop + offset.height());
            }
        }

        // The close area is a square of 50 dips converted to pixels.
        int closeControlWidth = displayHelper.dipsToPixels(50);   //  must be 50 dips in each dimension
        int closeControlHeight = closeControlWidth;
        int closeX, closeY;
        RelativeLayout.LayoutParams closeLayout =
                new RelativeLayout.LayoutParams(closeControlWidth, closeControlHeight);

        // Defaults place the close area at the bottom-right corner; the branches below replace one
        // or both coordinates.
        closeX = newRect.left + newRect.width() - closeControlWidth;
        closeY = newRect.top + newRect.height() - closeControlHeight;

        // Exactly "center" centres it on both axes; otherwise the suffix picks left, centre or
        // right and the prefix picks bottom or top, so "top-right" or any unrecognised string
        // lands at the top-right.
        if (closePosition.equals("center")) {
            closeLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            closeX = newRect.left + (newRect.width() - closeControlWidth) / 2;
            closeY = newRect.top + (newRect.height() - closeControlHeight) / 2;
        } else {

            if (closePosition.endsWith("left")) {
                closeLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                closeX = newRect.left;
            } else if (closePosition.endsWith("center")) {
                closeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                closeX = newRect.left + (newRect.width() - closeControlWidth) / 2;
            } else {
                closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            if (closePosition.startsWith("bottom")) {
                closeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeY = newRect.top;
            }
        }

        // Built in the same coordinates as appRect so it can be tested for lying fully on screen.
        Rect closeRect =
                new Rect(closeX,
                         closeY,
                         closeX + closeControlWidth,
                         closeY + closeControlHeight);

        // Checks run in this order and the first failure is the one reported; on any failure the
        // cleared resizeRect is left in place.
        if (newRect.width() < closeControlWidth || newRect.height() < closeControlHeight) {
            mraidError("setResizeProperties", "resizeProperties would make ad smaller than close area.");
        } else if (!appRect.contains(closeRect)) {
            mraidError("setResizeProperties", "resizeProperties would position close area off screen.");
        } else {
            // The layout size and margins come from dipsToPixels applied to newRect, so newRect is
            // treated as dips when placing the wrapper.
            this.resizeRect = newRect;
            Rect r = displayHelper.dipsToPixels(newRect);
            this.resizeLayout = new RelativeLayout.LayoutParams(r.width(), r.height());
            this.resizeLayout.leftMargin = r.left;
            this.resizeLayout.topMargin = r.top;
            this.closeAreaLayout = closeLayout;
        }
    }

    // isPictureSupported returns false here, so every call reports the disabled error.
    private void storePicture(String url) {
        if (!isPictureSupported()) {
            mraidError("storePicture", "Picture storage feature is disabled.");
        }
    }

    // Reported to the page in sdkReady; these two return false without reading the static flags.
    private boolean isCalendarSupported() { return false; }

    private boolean isPictureSupported() { return false; }

    // Both the static switch and the device's telephony feature are needed.
    private boolean isSmsSupported() { return supportSMSText && hasTelephony; }

    private boolean isTelephonySupported() { return supportTelephone && hasTelephony; }

    // Full-screen mode holds only while the size equals screenSize, e.g. 1080x1920 on a 1080x1920
    // screen.
    private void setExpandProperties(Dimensions size) {
        expandSize = size;
        expandFullScreen = size.matches(screenSize);
    }

    // setMaxSize is resent only when the screen or app rect changed; the expand size is resynced
    // on every call while in full-screen mode.
    private void refreshSizes() {
        Rect scrRect = displayHelper.screenRect();
        Rect apRect = displayHelper.appRect();

        if (!scrRect.equals(screenRect) || !apRect.equals(appRect)) {
            screenRect = scrRect;
            screenSize = new Dimensions(screenRect.width(), screenRect.height());
            appRect = apRect;
            mraidOrient();
        }

        if (expandFullScreen) {
            setExpandProperties(screenSize);
        }
    }

    private void clearResizeRect() {
        resizeRect = EMPTY_RECT;
    }

    // The order matters: the new state is installed before enterFromState, because entering can
    // itself call setState, as MRAIDNestedState does to hand over to the state it wraps. The
    // position is then refreshed, and the page is told only when the name differs. A null argument
    // is ignored, and the previous state must not be null.
    private void setState(MRAIDState newState) {
        if (newState != null) {
            MRAIDState prev = state;
            state = newState;
            newState.enterFromState(prev);

            updatePosition();

            // Example: default to resized sends setState('resized'); a MRAIDNestedState reports
            // its wrapped state's name, so passing through it sends nothing extra.
            if (!newState.mraidStateValue().equals(prev.mraidStateValue())) {
                mraidSetState();
            }
        }
    }

    // isCalendarSupported returns false here, so every call reports the disabled error.
    private void createCalendarEvent(String eventJSON) {
        if (!isCalendarSupported()) {
            mraidError("createCalendarEvent", "Calendar event creation feature is disabled.");
        }
    }

    // setWebContentsDebuggingEnabled is process-wide, so it applies to every WebView in a
    // debuggable app.
    private void enableWebViewDebugging() {
        ApplicationInfo appInfo = getContext().getApplicationInfo();
        if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    // State while an http or https link is shown in the in-app browser. It reports the previous
    // state's name, so the page sees no state change; close() is refused through willClose, and
    // the state is left only when the browser's close callback runs doClose, which returns through
    // the nested state and then tells the delegate the action finished.
    protected class MRAIDLinkOpened extends MRAIDNotLoaded {

        private final String url;
        private MRAIDState nestedState;
        private WeakReference<InterstitialWebBrowser> browserRef;

        private InterstitialWebBrowser getBrowser() { return browserRef.get(); }

        MRAIDLinkOpened(String url) {
            super();
            this.url = url;
        }

        /**
         * The nested state is created before the ad is marked not visible, so it records the
         * visibility to restore on return.
         */
        protected void beginFromState(MRAIDState previousState) {
            nestedState = new MRAIDNestedState(previousState);
            InterstitialWebBrowser.Delegate browserDelegate = new InterstitialWebBrowser.Delegate() {
                @Override
                public void onClose() {
                    doClose();
                }
            };

            InterstitialWebBrowser browser = new InterstitialWebBrowser();
            browserRef = new WeakReference<>(browser);

            MRAIDWebView.this.onVisibilityChange(false);
            getBrowser().show(previousState.getHostActivity(), url, browserDelegate);
        }

        /**
         * Asks the browser to close; its delegate's onClose then runs doClose.
         */
        public void closeLink() {
            getBrowser().close();
        }

        protected MRAIDState closeState() { return nestedState; }

        /**
         * super.doClose moves to the nested state before the delegate hears that the action
         * finished.
         */
        protected void doClose() {
            final MRAIDWebView wView = MRAIDWebView.this;
            super.doClose();
            wView.getDelegate().onActionFinished(wView);
        }

        /**
         * The host is the previous state's host, not the browser's activity.
         */
        public Activity getHostActivity() { return nestedState.getHostActivity(); }

        /**
         * Non-null here, which makes isActionInProgress true while the link is open.
         */
        public Activity getLinkHostActivity() { return getBrowser().getActivity();  }

        public String mraidStateValue() {
            return nestedState.mraidStateValue();
        }

        /**
         * Refusing close means close() does nothing during a link; cancelAction is the way to end
         * it.
         */
        protected boolean willClose() { return false; }
    }

    // Resized state: the WebView is moved into a wrapper sized and placed by resizeLayout,
    // together with a tap area at closeAreaLayout, inside a full-size container added to
    // displayHelper's top view. MRAIDDefault enters it only after willResize confirms that resize
    // properties are set and the delegate agrees.
    protected class MRAIDResized extends MRAIDResizable {

        private MRAIDState nestedState;
        private RelativeLayout contentWrapper;
        private RelativeLayout container;
        private ImageView closeButton;

        protected void beginFromState(MRAIDState previousState) {
            nestedState = new MRAIDNestedState(previousState);
            // The WebView must leave this layout first, since a view can have only one parent.
            removeWebViewFromParent();

            Activity activity = previousState.getHostActivity();

            closeButton = new ImageView(activity);
            closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            closeButton.setLayoutParams(closeAreaLayout);
            // With no image, the button is an invisible tap area placed over the ad.
            closeButton.setImageDrawable(null);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            contentWrapper = new RelativeLayout(activity);
            contentWrapper.setLayoutParams(resizeLayout);
            contentWrapper.addView(webView);
            contentWrapper.addView(closeButton);

            container = new RelativeLayout(activity);
            container.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(contentWrapper);

            displayHelper.topView().addView(container);

            webView.zoomOut();
        }

        protected MRAIDState closeState() { return nestedState; }

        /**
         * The WebView returns to this layout with MATCH_PARENT before the container is removed,
         * then the state returns to the nested one and the delegate hears that the resize
         * finished.
         */
        protected void doClose() {
            final MRAIDWebView self = MRAIDWebView.this;
            returnWebViewToContainer(true);
            displayHelper.topView().removeView(container);
            super.doClose();
            getDelegate().onResizeFinished(self);
        }

        public String mraidStateValue() {
            return "resized";
        }

        /**
         * A repeated resize applies the latest layouts and sends setState('resized') directly,
         * because setState would skip an unchanged name.
         */
        public void resize() {
            if (willResize()) {
                contentWrapper.setLayoutParams(resizeLayout);
                closeButton.setLayoutParams(closeAreaLayout);
                webView.zoomOut();
                mraidSetState();
            }
        }
    }

    // One-part expand: the WebView itself is moved into an Interstitial using expansionLayout,
    // with a close icon unless custom close is on and the current orientation applied before it is
    // shown.
    protected class MRAIDExpanded extends MRAIDExpandedBase {

        private MRAIDState nestedState;
        private WeakReference<Interstitial> interstitialRef;
        private Interstitial getInterstitial() { return interstitialRef.get(); }

        public void beginFromState(MRAIDState previousState) {
            nestedState = new MRAIDNestedState(previousState);
            removeWebViewFromParent();
            webView.setLayoutParams(expansionLayout());

            final Interstitial.Delegate interstitialDelegate = new Interstitial.Delegate() {
                @Override
                public void close() {
                    // Calls the inherited close rather than this state's close, which forwards
                    // back to the interstitial.
                    MRAIDExpanded.super.close();
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    refreshSizes();
                }

                @Override
                public void onVisibilityChange(boolean isVisible) {
                    // Visibility is forwarded only while the WebView is still outside this layout,
                    // that is, still in the interstitial.
                    if (!isWebViewInContainer()) {
                        MRAIDWebView.this.onVisibilityChange(isVisible);
                    }
                }
            };

            Interstitial interstitial = new Interstitial(webView,
                                                 previousState.getHostActivity(),
                                                 interstitialDelegate,
                                                 interstitialDelegate);
            interstitialRef = new WeakReference<>(interstitial);
            // The close icon is shown exactly when the ad does not draw its own close control.
            interstitial.usesCloseIcon = !useCustomClose;
            onOrientationPropertiesChanged();
            interstitial.show();
        }

        /**
         * Forwards the request to the interstitial instead of changing state directly.
         */
        public void close() {
            getInterstitial().close();
        }

        protected MRAIDState closeState() { return nestedState; }

        /**
         * The WebView is taken back into this layout before the interstitial is torn down; the
         * state change and onExpandFinished follow.
         */
        protected void doClose() {
            returnWebViewToContainer(true);
            getInterstitial().doClose();
            super.doClose();
            getDelegate().onExpandFinished(MRAIDWebView.this);
        }

        /**
         * While expanded, the host is the interstitial's activity, not the original one.
         */
        public Activity getHostActivity() { return getInterstitial().getActivity(); }

        public void onOrientationPropertiesChanged() {
            getInterstitial().setOrientation(orientation);
        }

        public void setUseCustomClose(boolean useCustomClose) {
            getInterstitial().setUsesCloseIcon(!useCustomClose);
        }
    }

    // Shared base for the expanded states: it reports "expanded" and refuses resize with an error.
    protected class MRAIDExpandedBase extends MRAIDLoaded {

        /**
         * Full-screen mode fills the parent; otherwise expandSize is converted from dips, e.g.
         * 320x480 becomes the pixel size for the device density.
         */
        protected RelativeLayout.LayoutParams expansionLayout() {
            return expandFullScreen
                    ? new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
                    : new RelativeLayout.LayoutParams(displayHelper.dipsToPixels(expandSize.width),
                    displayHelper.dipsToPixels(expandSize.height));
        }

        public String mraidStateValue() {
            return "expanded";
        }

        public void resize() {
            mraidError("resize", "Ad is currently expanded.");
        }
    }

    // Two-part expand: a second MRAIDWebView loads the given url while this view reports
    // "expanded". The child shows itself in an interstitial once loaded, and ParentDelegate relays
    // the child's events to this view's delegate with this view as subject.
    protected class MRAIDTwoPartExpandedParent extends MRAIDExpandedBase {

        private MRAIDWebView childView;
        private final String url;
        private MRAIDState nestedState;

        final private Delegate childDelegate = new ParentDelegate();

        /**
         * The child's close ends this state and reports onExpandFinished, a failed child load just
         * closes this state without a delegate notice, and action events pass through with this
         * view as subject.
         */
        class ParentDelegate extends BenignDelegate {
            @Override
            public void onActionFinished(MRAIDWebView view) {
                getDelegate().onActionFinished(MRAIDWebView.this);
            }

            @Override
            public void onClosed(MRAIDWebView view) {
                close();
                getDelegate().onExpandFinished(MRAIDWebView.this);
            }

            @Override
            public void onLoadFailed(MRAIDWebView view, int code, String message, String url) {
                close();
            }

            @Override
            public boolean willBeginAction(MRAIDWebView view, String url) {
                return getDelegate().willBeginAction(MRAIDWebView.this, url);
            }
        }

        MRAIDTwoPartExpandedParent(String url) {
            this.url = url;
        }

        public void beginFromState(MRAIDState previousState) {
            nestedState = new MRAIDNestedState(previousState);

            // The child inherits the expand size, custom close and browser settings, and loads
            // with this view's host activity stored in its pending state.
            childView = new MRAIDWebView(previousState.getHostActivity(), childDelegate);
            childView.setLayoutParams(expansionLayout());
            childView.setExpandProperties(expandSize);
            childView.setUseCustomClose(useCustomClose);
            childView.actionInBrowser = actionInBrowser;
            // Starting not visible means the child sends setIsViewable only once its interstitial
            // reports that it is shown.
            childView.visible = false;
            childView.loadChildExpansion(url, previousState.getHostActivity());
        }

        protected MRAIDState closeState() { return nestedState; }

        /**
         * The child is closed before this view returns to the wrapped state.
         */
        protected void doClose() {
            childView.close();
            super.doClose();
        }

        /**
         * While the child is shown, the host activity is the child's.
         */
        public Activity getHostActivity() { return childView.getActivity(); }
    }

    // State a two-part child enters after its page loads: the whole child MRAIDWebView is shown in
    // an Interstitial on the previous state's host activity.
    protected class MRAIDTwoPartExpandedChild extends MRAIDExpandedBase {
        private final Activity hostActivity;

        private WeakReference<Interstitial> interstitialRef;
        private Interstitial getInterstitial() { return interstitialRef.get(); }

        MRAIDTwoPartExpandedChild(Activity activity) {
            hostActivity = activity;
        }

        protected void beginFromState(MRAIDState previousState) {
            final Interstitial.Delegate interstitialDelegate = new Interstitial.Delegate() {
                @Override
                public void close() {
                    // Calls the inherited close rather than this state's close, which forwards
                    // back to the interstitial.
                    MRAIDTwoPartExpandedChild.super.close();
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    refreshSizes();
                }

                @Override
                public void onVisibilityChange(boolean isVisible) {
                    MRAIDWebView.this.onVisibilityChange(isVisible);
                }
            };

            Interstitial interstitial = new Interstitial(MRAIDWebView.this,
                    previousState.getHostActivity(),
                    interstitialDelegate,
                    interstitialDelegate);
            interstitialRef = new WeakReference<>(interstitial);
            interstitial.usesCloseIcon = !useCustomClose;
            onOrientationPropertiesChanged();
            interstitial.show();
        }

        public void close() {
            getInterstitial().close();
        }

        /**
         * After teardown the state becomes MRAIDHidden, from MRAIDLoaded's closeState, and
         * onClosed reaches the parent's ParentDelegate, which closes the parent state.
         */
        protected void doClose() {
            getInterstitial().doClose();
            super.doClose();
            getDelegate().onClosed(MRAIDWebView.this);
        }

        public Activity getHostActivity() { return getInterstitial().getActivity(); }

        public void onOrientationPropertiesChanged() {
            getInterstitial().setOrientation(orientation);
        }

        @Override
        public void setUseCustomClose(boolean useCustomClose) {
            getInterstitial().setUsesCloseIcon(!useCustomClose);
        }
    }

    // State after a normal load. Closing asks the delegate's willClose, then moves to MRAIDHidden
    // and reports onClosed.
    protected class MRAIDDefault extends MRAIDResizable {

        protected void doClose() {
            super.doClose();
            getDelegate().onClosed(MRAIDWebView.this);
        }

        /**
         * Sends the default position on every entry, including returns through a nested state.
         */
        public void enterFromState(MRAIDState previousState) {
            super.enterFromState(previousState);
            onPositionChanged();
        }

        public String mraidStateValue() {
            return "default";
        }

        public void onPositionChanged() {
            mraidSetDefaultPosition();
        }

        /**
         * Resize is entered only when resize properties are set and the delegate agrees.
         */
        public void resize() {
            if (willResize()) {
                setState(new MRAIDResized());
            }
        }

        /**
         * Replaces this state with the interstitial variant, which shows the whole view in the
         * given activity.
         */
        public void showInterstitially(Activity activity, Object payload) {
            MRAIDWebView.this.setState(new MRAIDDefaultInterstitial(activity, payload));
        }

        protected boolean willClose() {
            return getDelegate().willClose(MRAIDWebView.this);
        }
    }

    // Default state shown full-window in an Interstitial on a given activity. It keeps the name
    // "default", while expand, resize and a second showInterstitially do nothing.
    protected class MRAIDDefaultInterstitial extends MRAIDDefault {
        private final Activity hostActivity;
        private Object payload;

        private WeakReference<Interstitial> interstitialRef;
        private Interstitial getInterstitial() { return interstitialRef.get(); }

        MRAIDDefaultInterstitial(Activity activity, Object payload) {
            hostActivity = activity;
            this.payload = payload;
        }

        public void beginFromState(MRAIDState previousState) {
            final Interstitial.Delegate interstitialDelegate = new Interstitial.Delegate() {
                @Override
                public void close() {
                    // Calls the inherited close rather than this state's close, which forwards
                    // back to the interstitial.
                    MRAIDDefaultInterstitial.super.close();
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    refreshSizes();
                }

                @Override
                public void onVisibilityChange(boolean isVisible) {
                    MRAIDWebView.this.onVisibilityChange(isVisible);
                }
            };

            Interstitial interstitial = new Interstitial(MRAIDWebView.this,
                                                 hostActivity,
                                                 interstitialDelegate,
                                                 interstitialDelegate);
            interstitialRef = new WeakReference<>(interstitial);
            interstitial.usesCloseIcon = !useCustomClose;
            onOrientationPropertiesChanged();
            interstitial.show();
        }

        public void close() {
            getInterstitial().close();
        }

        /**
         * The payload is dropped and the interstitial torn down before MRAIDDefault moves to
         * hidden and reports onClosed.
         */
        protected void doClose() {
            payload = null;
            getInterstitial().doClose();
            super.doClose();
        }

        public void expand(String url) { }

        public Activity getHostActivity() { return getInterstitial().getActivity(); }

        public void onOrientationPropertiesChanged() {
            getInterstitial().setOrientation(orientation);
        }

        public void resize() { }

        public void setUseCustomClose(boolean useCustomClose) {
            getInterstitial().setUsesCloseIcon(!useCustomClose);
        }

        public void showInterstitially(Activity activity, Object payload) { }
    }

    // Adds expand and the resize precondition to the loaded behaviour.
    protected class MRAIDResizable extends MRAIDLoaded {

        /**
         * The delegate may veto with an error reply; a non-empty url starts a two-part expand and
         * anything else a one-part one. processMraidCommand turns urls shorter than two characters
         * into an empty string.
         */
        public void expand(String url) {
            if (!getDelegate().willExpand(MRAIDWebView.this, url)) {
                mraidError("expand", "App disallows expand at this time.");
                return;
            }
            if (url != null && !url.isEmpty()) {
                setState(new MRAIDTwoPartExpandedParent(url));
            } else {
                setState(new MRAIDExpanded());
            }
        }

        /**
         * Both conditions must hold: resize properties set, so resizeRect is not EMPTY_RECT, and
         * the delegate's consent for that rect.
         */
        protected boolean willResize() {
            if (resizeRect.equals(EMPTY_RECT)) {
                mraidError("resize", "resizeProperties have not been set.");
                return false;
            }
            if (!getDelegate().willResize(MRAIDWebView.this, resizeRect)) {
                mraidError("resize", "App disallows resize at this time.");
                return false;
            }
            return true;
        }
    }

    // State after closing. Its closeState is itself, so closing again stays hidden, and link opens
    // are ignored.
    protected class MRAIDHidden extends MRAIDLoaded {
        protected MRAIDState closeState() { return this; }

        public String mraidStateValue() {
            return "hidden";
        }

        public void openLink(String url) { }
    }

    // State for a page that has loaded: it can run script and wait for a result, routes links, and
    // treats every non-mraid navigation as a link open.
    protected class MRAIDLoaded extends MRAIDNotLoaded {

        // Set by the page's bridge thread and read by the waiting thread.
        private volatile boolean awaitingJsResult = false;
        /**
         * Written by receiveJSString on the bridge thread and read by the thread blocked in
         * executeJavaScript.
         */
        private volatile String jsResult;

        //
        // MRAIDState
        //

        protected MRAIDState closeState() {
            return new MRAIDHidden();
        }

        /**
         * Blocks the calling thread, polling every 500 ms until the page reports a value or about
         * three seconds pass; on timeout it stops loading and returns whatever result is stored,
         * normally null. A thrown script error returns "ERROR".
         */
        public String executeJavaScript(String js, String returnValueId) {

            long startTime = System.nanoTime();
            long baseTime = startTime;

            // returnValueId is inserted as a raw expression, not a string: js "var x=1" with id
            // "x" reports the value of x, and an id of "document.title" reports the page title.
            String jsToExecute = (js == null ? "" : js + "\n") + "\nwindow.SASIA_MRAID.receiveJSString(" + (returnValueId == null ? "" : returnValueId) + ")";

            // Any exception in the script or in reading the value is reported as "ERROR", so the
            // caller does not wait for the full timeout.
            jsToExecute = "try { " + jsToExecute + " } catch(sasiaJsError) { window.SASIA_MRAID.receiveJSString(\"ERROR\") }";

            // Three seconds expressed in nanoseconds to match System.nanoTime.
            long limitTime = 3 * 1000000000L;

            // Cleared first so a value left from an earlier call is never returned.
            jsResult = null;

            //  JavaScript interface methods are invoked on a background thread

            awaitingJsResult = true;
            // The flag is already set at this point, so a reply arriving before the loop starts
            // still clears it instead of being overwritten.
            webView.loadUrl("javascript:" + jsToExecute);

            while (awaitingJsResult) {
                if ((System.nanoTime() - baseTime) > limitTime) {
                    webView.stopLoading();
                    awaitingJsResult = false;
                    break;
                }
                SystemClock.sleep(500);
            }

            return jsResult;
        }

        public String htmlContent() { return innerHTML; }

        public void openLink(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if (getDelegate().willBeginAction(MRAIDWebView.this, url)) {

                if ("sms".equals(scheme)) {
                    if (isSmsSupported()) {
                        openExternalUri("open", uri);
                    } else {
                        mraidError("open","SMS text feature is disabled.");
                    }
                } else if ("tel".equals(scheme)) {
                    if (isTelephonySupported()) {
                        openExternalUri("open", uri);
                    } else {
                        mraidError("open","Telephone feature is disabled.");
                    }
                } else if (actionInBrowser || !("http".equals(scheme) || "https".equals(scheme))) {
                    openExternalUri("open", uri);
                } else {
                    setState(new MRAIDLinkOpened(url));
                }
            }
        }

        /**
         * The result is written before the flag is cleared, so the waiting thread sees the value
         * once it sees the flag drop.
         */
        public void receiveJSString(String s) {
            jsResult = s;
            awaitingJsResult = false;
        }

        /**
         * mraid: URLs are handled by the base class; every other navigation is cancelled and
         * passed to openLink, so the page never navigates the WebView itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (super.shouldOverrideUrlLoading(view, request)) {
                return true;
            } else {
                String url = request.getUrl().toString();
                openLink(url);
                return true;
            }
        }
    }

    // State while the ad is fetched and rendered: ContentLoadingTask runs on a new thread, its
    // result is posted to the UI and loaded into the WebView, and once the page finishes without a
    // main-frame error the view enters pendingState. Its "loading" name keeps mraidSdkReady from
    // firing.
    protected class MRAIDLoading extends MRAIDNotLoaded implements ContentLoadingTask.ContentLoadingListener {
        private MRAIDState pendingState;
        private final String url;
        private boolean errorOccurred = false;
        private ContentLoadingTask loadingTask;

        MRAIDLoading(String url, MRAIDState pending) {
            this.url = url;
            pendingState = pending;
        }

        /**
         * Resets per-load fields so that bridge calls stay dropped until the new page reports
         * "loaded".
         */
        protected void beginFromState(MRAIDState previousState) {
            webView.stopLoading();
            numTraces = 0;
            mraidLoaded = false;
            innerHTML = "";
            loadingTask = new ContentLoadingTask(url, userAgent, this);
            (new Thread(loadingTask)).start();
        }

        /**
         * Closing a load that has not finished returns to the not-loaded state.
         */
        protected MRAIDState closeState() {
            return new MRAIDNotLoaded();
        }

        /**
         * Cancels the fetch and drops the task before returning to the not-loaded state.
         */
        protected void doClose() {
            if (loadingTask != null) {
                loadingTask.cancel();
                loadingTask = null;
            }
            super.doClose();
        }

        //
        //  ContentLoadingListener
        //

        public void loadComplete(final String response, final String error) {

            // The listener may be called on the fetch thread, so the WebView work is posted to
            // uiHandler.
            postToUI(new Runnable() {
                @Override
                public void run() {
                    // An empty or null body is checked first and fails with 999 even if an error
                    // is also present; otherwise an error fails with 998 and its text.
                    if ((response == null) || response.isEmpty()) {
                        onLoadFailed(999, "Ad html could not be loaded", url);

                    } else if (error != null) {
                        onLoadFailed(998, error, url);

                    } else {
                        String baseURL = url;
                        if (url != null) {
                            int index = url.indexOf("://");
                            if (index == -1) {
                                baseURL = "";
                                index = url.indexOf("/");
                                if (index != -1) {
                                    baseURL = url.substring(0, index);
                                }
                            } else {
                                index = url.indexOf("/", index + 3);
                                if (index > -1) {
                                    baseURL = url.substring(0, index);
                                }
                            }
                        }
                        // Relative references in the ad resolve against the base URL; finishing
                        // this load triggers onPageFinished.
                        webView.loadDataWithBaseURL(baseURL, response, "text/html", "UTF-8", null);
                    }
                }
            });
        }

        public String mraidStateValue() { return "loading"; }

        protected void onLoadFailed(int code, String message, String url) {
            getDelegate().onLoadFailed(MRAIDWebView.this, code, message, url);
        }

        /**
         * Posted so the state switch happens after this callback returns; any exception during the
         * switch is logged instead of thrown.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (!errorOccurred) {
                postToUI(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Entering the pending state installs it as the WebView client, and
                            // MRAIDDefault then sends its default position.
                            MRAIDWebView.this.setState(pendingState);
                            // Dropped after use; setState ignores null.
                            pendingState = null;
                            mraidSdkReady();
                            getDelegate().onLoaded(MRAIDWebView.this);
                        } catch (Exception e) {
                            Log.w(MRAIDLoading.class.getSimpleName(),
                                "Error processing page finished event: " + e.getClass().getSimpleName() + " " + e.getMessage());
                        }
                    }
                });
            }
        }

        /**
         * Only the first main-frame error counts; setting errorOccurred also stops onPageFinished
         * from leaving the loading state.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only the ad's page failing fails the load; a failed image or script in it does not.
            if (!errorOccurred && request.isForMainFrame()) {
                errorOccurred = true;
                final int code = error.getErrorCode();
                final String description = error.getDescription().toString();
                final String failUrl = request.getUrl().toString();
                // runOnUiThread runs the failure report at once when already on the UI thread, or
                // posts it otherwise.
                runInUI(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onLoadFailed(code, description, failUrl);
                        } catch (Exception e) {
                            Log.w(MRAIDLoading.class.getSimpleName(),
                                  "Error processing page error: " + e.getClass().getSimpleName() + " " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    // Placeholder holding the state to return to and the visibility at the time it was created.
    // Entering it restores that visibility and re-enters the wrapped state; begin is not rerun,
    // because that state's begun flag is already set.
    protected class MRAIDNestedState extends MRAIDNotLoaded {

        private final MRAIDState wrappedState;
        private final boolean visibleBefore;

        MRAIDNestedState(MRAIDState wrappedState) {
            this.wrappedState = wrappedState;
            // Read at construction, so callers must create it before they hide the ad.
            this.visibleBefore = MRAIDWebView.this.visible;
        }

        public void enterFromState(MRAIDState previousState) {
            // Visibility is restored before the state switch, so setIsViewable reaches the page
            // ahead of any setState.
            MRAIDWebView.this.onVisibilityChange(visibleBefore);
            setState(wrappedState);
        }

        public Activity getHostActivity() {
            return wrappedState.getHostActivity();
        }

        public String mraidStateValue() {
            return wrappedState.mraidStateValue();
        }
    }

    // Base state and WebViewClient with no-op defaults: it serves mraid.js from the SDK's
    // resources and turns mraid: navigations into posted commands.
    protected class MRAIDNotLoaded extends WebViewClient implements MRAIDState {

        /**
         * Makes beginFromState run once per state object, even when the state is re-entered
         * through a nested state.
         */
        private boolean begun = false;

        protected void beginFromState(MRAIDState previousState) { }

        /**
         * With the default closeState of this, closing re-enters the same state, so nothing
         * visible happens.
         */
        public void close() {
            if (willClose()) {
                doClose();
            }
        }

        public void closeLink() { }

        protected MRAIDState closeState() { return this; }

        protected void doClose() {
            setState(closeState());
        }

        /**
         * The client is reinstalled on every entry, so URL handling always follows the current
         * state.
         */
        public void enterFromState(MRAIDState previousState) {
            webView.setWebViewClient(this);

            if (!begun) {
                begun = true;
                beginFromState(previousState);
            }
        }

        public String executeJavaScript(String js, String returnValueId) {
            return null;
        }

        public void expand(String url) { }

        /**
         * The WebView was built with the constructing Activity, so that is the default host.
         */
        public Activity getHostActivity() {
            return (Activity) webView.getContext();
        }

        public Activity getLinkHostActivity() {
            return null;
        }

        public String htmlContent() { return null; }

        public String mraidStateValue() {
            return "";
        }

        public void onOrientationPropertiesChanged() { }

        public void onPositionChanged() { }

        public void openLink(String url) { }

        /**
         * Queues r on uiHandler's thread; it runs after the current callback returns, even when
         * already on that thread.
         */
        protected final void postToUI(Runnable r) {
            boolean result = uiHandler.post(r);
        }

        public void receiveJSString(String s) { }

        public void resize() { }

        /**
         * Uses the current state's host activity, so it follows the view into an expanded window.
         */
        protected final void runInUI(Runnable r) {
            getActivity().runOnUiThread(r);
        }

        public void setUseCustomClose(boolean useCustomClose) { }

        /**
         * Any URL ending in mraid.js, whatever its host, is answered with the bundled script;
         * "mraid.js?v=2" does not match. A null response lets the WebView fetch the request
         * itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = null;
            String url = request.getUrl().toString();

            if (url.endsWith("mraid.js")) {
                response = loadMraidScript();
            }
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            boolean result = false;
            if (url.getScheme().equals("mraid")) {
                result = true;
                final String action = url.getHost();
                final List<String> params = url.getPathSegments();

                postToUI(new Runnable() {
                    @Override
                    public void run() {
                        processMraidCommand(action, params);
                    }
                });
            }
            return result;
        }

        public void showInterstitially(Activity activity, Object payload) { }

        protected boolean willClose() { return true; }
    }

    // Operations that every state answers; MRAIDWebView forwards its public calls here, and
    // MRAIDNotLoaded supplies the defaults.
    protected interface MRAIDState {
        void close();

        void closeLink();

        void enterFromState(MRAIDState previousState);

        String executeJavaScript(String js, String returnValueId);

        void expand(String url);

        Activity getHostActivity();

        Activity getLinkHostActivity();

        String htmlContent();

        String mraidStateValue();

        void onOrientationPropertiesChanged();

        void onPositionChanged();

        void openLink(String url);

        void receiveJSString(String s);

        void resize();

        void setUseCustomClose(boolean useCustomClose);

        void showInterstitially(Activity activity, Object payload);
    }

    // Fallback source: an "mraid.js" file in the app's assets. It returns null after logging when
    // the asset is missing.
    private InputStream loadFromAssets() {
        InputStream inputStream = null;
        AssetManager manager = getActivity().getAssets();
        try {
            inputStream = manager.open("mraid.js");
        } catch (IOException e) {
            Log.e(MRAIDWebView.class.getSimpleName(),
                  "Unable to load mraid.js asset: " + e.getLocalizedMessage());
        }
        return inputStream;
    }

    // The classpath copy is tried before the app assets. A null result means the request goes to
    // the network; otherwise the WebView reads the stream as UTF-8 JavaScript.
    private WebResourceResponse loadMraidScript() {
        ClassLoader loader = getClass().getClassLoader();
        String fname = "com/ralnoro/ia/android/sdk/res/js/mraid.js";
        InputStream inputStream = loader.getResourceAsStream(fname);

        if (inputStream == null) {
            Log.w(MRAIDWebView.class.getSimpleName(), "mraid.js not found in classpath, attempting to load from assets.");
            inputStream = loadFromAssets();
        }
        return inputStream == null ? null
                                   : new WebResourceResponse("application/javascript","UTF-8",inputStream);
    }

    // Any failure, such as no app handling the URI, is sent to the page as an error under the
    // caller's action name.
    private void openExternalUri(String caller, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);

        } catch (Exception e) {
            mraidError(caller, "Exception attempting to open link. Exception=" + e.toString() +
                    " URL=" + uri.toString());
        }
    }

    /**
     *  From outside the class, cancel any current action
     */
    public void cancelAction() {
        // Only the link-opened state acts on this, by closing its browser.
        if (state != null) {
            state.closeLink();
        }
    }

    public String htmlContent() { return state == null ? null : state.htmlContent(); }

    /**
     *  From outside the class, close the current ad interstice
     */
    public void close() {
        // Goes through the state's willClose check, so the delegate or the current state may
        // refuse.
        if (state != null) {
            state.close();
        }
    }

    protected void expand(String url) {
        if (state != null) {
            state.expand(url);
        }
    }

    /**
     *  Gets the activity in the process of handling a user action, if any.
     *
     * @return The activity in the process of handling a user action, or null if
     * none.
     */
    public Activity getActionActivity() {
        // Non-null only while a link is open in the in-app browser, since only that state returns
        // an activity here.
        return state == null ? null : state.getLinkHostActivity();
    }

    /**
     *  Gets the activity in which this object is hosted.  If the ad is in an
     *  expanded state this activity will not necessarily be the 'host' activity.
     *
     * @return The parent activity.
     */
    protected Activity getActivity() {
        // Follows the state, so while expanded this is the interstitial's activity.
        return state == null ? null : state.getHostActivity();
    }

    protected Delegate getDelegate() {
        // The fallback approves every will* request and ignores all notifications.
        Delegate d = delegate.get();
        return d == null ? benignDelegate : d;
    }

    public boolean isActionInBrowser() { return actionInBrowser; }

    public boolean isActionInProgress() {
        return getActionActivity() != null;
    }

    /**
     *  Determines whether the webView is currently being displayed by mraid.
     *
     * @return  True if the webView is displayed by mraid, false otherwise.
     */
    protected boolean isWebViewInContainer() {
        // Compares the parent by identity with this layout.
        return webView.getParent() == MRAIDWebView.this;
    }

    /**
     *  Closes any current content and loads the ad at the given url.
     */
    public void load(String url) {
        // The new load replaces the state even when the current state's close is refused.
        close();
        setState(new MRAIDLoading(url, new MRAIDDefault()));
    }

    /**
     *  Opens the given url as a user action of the ad.
     */
    public void open(String url) {
        // Routed through the state, so links are ignored before loading finishes and while hidden.
        if (state != null) {
            state.openLink(url);
        }
    }

    /**
     *  Displays the loaded ad in an interstitial format.
     *
     *  @param activity The activity to which served content will be displayed.
     *  @param payload  Data kept with the interstitial while it is shown.
     */
    public void showInterstitially(Activity activity, Object payload) {
        // Only the default state acts on this; every other state ignores it.
        if (state != null) {
            state.showInterstitially(activity, payload);
        }
    }

    // The activity goes to the child state, which takes effect once loading finishes.
    protected void loadChildExpansion(String url, Activity activity) {
        setState(new MRAIDLoading(url, new MRAIDTwoPartExpandedChild(activity)));
    }

    /**
     * Set the boolean value indicating whether an attempt to open a link
     * should be directed to the external browser.
     *
     * @param actionInBrowser  True to send all URL requests to the browser, false to load http and https
     *                      links in the InterstitialWebBrowser.
     */
    public void setActionInBrowser(boolean actionInBrowser) {
        this.actionInBrowser = actionInBrowser;
    }

    /**
     *  Sets the initial scale of the webView.
     *
     * @param scaleValue The initial scale passed to the webView.
     */
    public void setScale(int scaleValue) {
        // 0 restores the WebView's default initial zoom.
        webView.setInitialScale(scaleValue);
    }

    /**
     * Set the boolean value indicating whether or not we are using the custom
     * close icon.
     *
     * @param use True to use the custom close icon, false otherwise.
     */
    protected void setUseCustomClose(boolean use) {
        // Stored for later sdkReady and interstitial setup; states showing an interstitial also
        // update its close icon at once.
        useCustomClose = use;
        if (state != null) {
            state.setUseCustomClose(use);
        }
    }

    /**
     *  Handle a javascript call to a command exposed via the mraid object.
     *
     *  @param command  The function to execute
     *  @param args     The arguments of the command
     */
    protected void processMraidCommand(String command, List<String> args) {
        // Runs on the uiHandler thread, posted from shouldOverrideUrlLoading. Each command,
        // recognised or not, is followed by sdkExecutionDone, which is itself dropped until the
        // page has loaded.
        int xc = args.size();

        if (command.equals("setExpandProperties")) {
            Dimensions d = new Dimensions(0, 0);
            // Each value needs one more argument than its index: args ["320","480","true",""] give
            // 320x480 with custom close on, while three arguments leave custom close as it was.
            // Unparseable sizes keep the current expand size.
            d.width = xc < 2 ? expandSize.width : parseIntOrDefault(args.get(0), expandSize.width);
            d.height = xc < 3 ? expandSize.height : parseIntOrDefault(args.get(1), expandSize.height);
            boolean useCustomClose = xc < 4 ? this.useCustomClose : "true".equals(args.get(2));
            setExpandProperties(d);
            setUseCustomClose(useCustomClose);

        } else if (command.equals("expand")) {
            // An argument shorter than two characters is treated as no url, which gives a one-part
            // expand.
            String url = xc < 1 ? "" : args.get(0).length() < 2 ? "" : Uri.decode(args.get(0));
            expand(url);

        } else if (command.equals("setResizeProperties")) {
            // Exactly six arguments are needed: x, y, width, height, close position and
            // allow-offscreen; other counts are ignored without a reply.
            // ["10","-20","300","250","top-right","false"] gives an offset Rect(10,-20,310,230).
            if (xc == 6) {
                Rect r = new Rect();
                r.left = parseIntOrDefault(args.get(0), resizeRect.left);
                r.top = parseIntOrDefault(args.get(1), resizeRect.top);
                r.right = r.left + parseIntOrDefault(args.get(2), resizeRect.width());
                r.bottom = r.top + parseIntOrDefault(args.get(3), resizeRect.height());
                applyResizeProperties(r, args.get(4), args.get(5).equals("true"));
            }

        } else if (command.equals("resize")) {
            resize();

        } else if (command.equals("open")) {
            // An empty or missing url is ignored without an error.
            String url = xc == 0 ? "" : Uri.decode(args.get(0));
            if (!url.isEmpty()) {
                open(url);
            }

        } else if (command.equals("close")) {
            close();

        } else if (command.equals("setOrientationProperties")) {
            // Any count other than two is ignored.
            if (xc == 2) {
                applyOrientationProperties(args.get(0).equals("true"), args.get(1));
            }

        } else if (command.equals("useCustomClose")) {
            // A missing argument turns custom close off.
            boolean bIsMRAIDHandlingClose = xc < 1 ? false : "true".equals(args.get(0));
            setUseCustomClose(bIsMRAIDHandlingClose);

        } else if (command.equals("playVideo")) {
            String url = xc == 0 ? "" : Uri.decode(args.get(0));
            if (!url.isEmpty()) {
                playVideoUrl(url);
            }

        } else if (command.equals("storePicture")) {
            String url = xc == 0 ? "" : Uri.decode(args.get(0));
            if (!url.isEmpty()) {
                storePicture(url);
            }

        } else if (command.equals("createCalendarEvent")) {
            String calendarInfo = xc == 0 ? "" : Uri.decode(args.get(0));
            if (!calendarInfo.isEmpty()) {
                createCalendarEvent(calendarInfo);
            }

        } else if (command.equals("trace")) {
            String traceMessage = xc == 0 ? "" : Uri.decode(args.get(0));
            mraidJsTrace(traceMessage);

        } else if (command.equals("traceAd")) {
            String s = xc == 0 ? "" : Uri.decode(args.get(0));
            mraidAdTrace(s);

        } else if (command.equals("loaded")) {
            // mraidLoaded must be set before the next two calls, or mraidExecute would drop them.
            mraidJsTrace("mraid.js loaded");
            mraidLoaded = true;
            mraidSetTracing();
            mraidSdkReady();

        } else {
            // Unknown commands are only traced; the page still receives sdkExecutionDone.
            mraidSdkError("Received unrecognized command: " + command);
        }

        mraidSdkDone();
    }

    // Safe to call when the WebView has no parent.
    protected final void removeWebViewFromParent() {
        ViewGroup parent = (ViewGroup) this.webView.getParent();
        if (parent != null) {
            parent.removeView(this.webView);
        }
    }

    protected void resize() {
        if (state != null)
            state.resize();
    }

    // Detaches first so the add cannot fail on an existing parent; true resets the layout params
    // that expand and resize replaced, and the constructor passes false to keep the initial ones.
    protected final void returnWebViewToContainer(boolean matchParent) {
        removeWebViewFromParent();
        if (matchParent) {
            webView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.addView(webView);
    }

    // Held through a weak reference; the will* methods can veto actions, and their refusals reach
    // the page as mraid error calls.
    public interface Delegate {
        /**
         * A user action, such as an opened link, has finished.
         *
         * @param view The WebView to which the request was targeted.
         */
        void onActionFinished(MRAIDWebView view);

        /**
         * The ad content has been closed.
         *
         * @param view The WebView that was closed.
         */
        void onClosed(MRAIDWebView view);

        /**
         * The expanded form of an ad has closed.
         *
         * @param view The WebView that was expanded.
         */
        void onExpandFinished(MRAIDWebView view);

        /**
         * The WebView has received an error while loading content from an ad
         * server.
         *
         * @param webview
         *         The WebView that was loading.
         * @param errorCode
         *         The error code.
         * @param description
         *         The description of the error.
         * @param failingUrl
         *         The url that failed to load.
         */
        void onLoadFailed(MRAIDWebView webview, int errorCode, String description, String failingUrl);

        /**
         *  The ad has been loaded into the MRAIDWebView.
         *
         *  @param view The WebView that has finished loading.
         */
        void onLoaded(MRAIDWebView view);

        /**
         * The resized form of an ad has closed.
         *
         * @param view The WebView that was resized.
         */
        void onResizeFinished(MRAIDWebView view);

        /**
         * (Not supported).
         *
         * @param view
         *         The WebView that had the state change.
         */
        void useCustomClose(MRAIDWebView view, boolean close);

        /**
         * The ad content wants to perform an action such as opening a link.
         *
         * @param view The WebView that will be acted upon.
         *
         * @return Whether the act should go ahead.
         */
        boolean willBeginAction(MRAIDWebView view, String url);

        /**
         * The ad content wants to close.
         *
         * @param view The WebView that will be closed.
         *
         * @return Whether the close should go ahead.
         */
        boolean willClose(MRAIDWebView view);

        /**
         * The ad content wants to expand.
         *
         * @param view The WebView that will be expanded.
         *
         * @return Whether the expand should go ahead.
         */
        boolean willExpand(MRAIDWebView view, String url);

        /**
         * The ad content wants to resize.
         *
         * @param view The WebView that will be resized.
         *
         * @return Whether the resize should go ahead.
         */
        boolean willResize(MRAIDWebView view, Rect resizeRect);
    }

    // No-op delegate that approves every request; getDelegate falls back to it.
    public class BenignDelegate implements Delegate {
        public void onActionFinished(MRAIDWebView view) { }
        public void onClosed(MRAIDWebView view) { }
        public void onExpandFinished(MRAIDWebView view) { }
        public void onLoadFailed(MRAIDWebView webview, int errorCode, String description, String failingUrl) { }
        public void onLoaded(MRAIDWebView view) { }
        public void onResizeFinished(MRAIDWebView view) { }
        public void useCustomClose(MRAIDWebView view, boolean close) { }
        public boolean willBeginAction(MRAIDWebView view, String url) { return true; }
        public boolean willClose(MRAIDWebView view) { return true; }
        public boolean willExpand(MRAIDWebView view, String url) { return true; }
        public boolean willResize(MRAIDWebView view, Rect resizeRect) { return true; }
    }
}
