package dk.solnetra.relationsbank.tax_consent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(
    name = "TaxConsent"
)
public class TaxConsentPlugin extends Plugin
{
    /**
     * Option keys read from the plugin call; url and challenge are checked by doSanityCheck, while
     * title is optional.
     */
    public static final String INP_URL = "url";
    public static final String INP_CHALLENGE = "challenge";
    public static final String INP_TITLE = "title";

    /**
     * Bit flags combined by doSanityCheck; FLAG_OK is set in each result, so a missing url gives 1
     * | 2 = 3 and the result equals FLAG_OK just when nothing is missing.
     */
    public static final int FLAG_OK = 1;
    public static final int FLAG_URL_MISSING = 2;
    public static final int FLAG_CHALLENGE_MISSING = 4;

    /**
     * These fields describe the overlay that openUrl builds; a later open reassigns them, and
     * resetWebView works on whatever they refer to at that time.
     */
    private FrameLayout webViewContainer;
    private View layout;
    private Toolbar toolbar;
    /**
     * Registered in openUrl and removed in resetWebView, so back presses reach the web flow while
     * the overlay is up.
     */
    private OnBackPressedCallback onBackPressedCallback;

    private WebViewClient buildCustomClient()
    {
        WebViewClient myWebClient = new WebViewClient() {

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {
                // Fires on each history change, reloads included, to signal user activity before
                // the default handling runs.
                fireAppActiveEvent();
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Injected at each page start so each new document gets a message listener; it
                // serializes event.data to JSON and passes it to the Android interface registered
                // in buildWebView, the path by which posted results reach WebViewBridge.
                view.loadUrl("javascript:(function() {" +
                        "function receiveMessage(event) {\n" +
                        "Android.receiveMessage(JSON.stringify(event.data));\n" +
                        "}" +
                        "window.addEventListener(\"message\", receiveMessage, true);" +
                        "})()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                fireAppActiveEvent();

                String url = request.getUrl().toString();

                new StringBuilder().append("URL: ").append(url);

                if (url.startsWith("intent://")) {
                    try
                    {
                        Context context = getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // setFlags replaces any flags parsed from the link with
                        // FLAG_ACTIVITY_NEW_TASK alone.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.stopLoading();

                        PackageManager packageManager = context.getPackageManager();
                        // With no app to handle the intent, its browser_fallback_url extra is
                        // loaded if it is an http or https URL; a null or other fallback is
                        // dropped and nothing loads.
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (URLUtil.isNetworkUrl(fallbackUrl)) {
                                view.loadUrl(fallbackUrl);
                            }
                        }
                        return true;
                    }
                    catch (URISyntaxException e) {
                        // malformed intent uri
                    }
                }
                // A malformed intent link falls through here with other URLs to default handling.
                return super.shouldOverrideUrlLoading(view, request);
            }
        };
        return myWebClient;
    }

    private byte[] buildPostData(PluginCall call)
    {
        // Body is SAMTYKKEPARM=<encoded challenge>&submit=submit; e.g. a challenge "a b&c" encodes
        // to a%20b%26c, so its own & cannot split the form fields.
        String postData = "SAMTYKKEPARM=";
        postData += Uri.encode(call.getString(INP_CHALLENGE));
        postData += "&submit=submit";

        return postData.getBytes(StandardCharsets.UTF_8);
    }

    private WebView buildWebView(PluginCall call)
    {
        WebView myWebView = new WebView(getContext().getApplicationContext());

        // Together with the cookie reset below, starts each open without cache or cookies left
        // from earlier sessions.
        myWebView.clearCache(true);
        // Exposes a WebViewBridge holding this call to page scripts as window.Android, the name
        // the script injected in onPageStarted calls.
        myWebView.addJavascriptInterface(new WebViewBridge(call), "Android");

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        // With multiple windows on, window.open and target=_blank links go through onCreateWindow
        // below instead of replacing the current page.
        webSettings.setSupportMultipleWindows(true);

        myWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
            {
                // Each popup gets its own WebView with JavaScript on but no Android interface and
                // no injected message listener.
                final WebView newWebView = new WebView(getContext());
                WebSettings settings = newWebView.getSettings();
                settings.setJavaScriptEnabled(true);

                // Handing the new WebView back through the transport message is what gives the
                // opener's window.open its window; sendToTarget completes that handshake.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Added after the main WebView in the same container, so it sits on top of it
                // until closed, and resetWebView clears it too.
                TaxConsentPlugin.this.webViewContainer.addView(newWebView);

                newWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                    {
                        fireAppActiveEvent();

                        String url = request.getUrl().toString();

                        new StringBuilder().append("URL: ").append(url);

                        if (url.startsWith("intent://")) {
                            try
                            {
                                Context context = getContext();
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                view.stopLoading();

                                PackageManager packageManager = context.getPackageManager();
                                ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (info != null) {
                                    context.startActivity(intent);
                                } else {
                                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                    if (URLUtil.isNetworkUrl(fallbackUrl)) {
                                        view.loadUrl(fallbackUrl);
                                    }
                                }
                                return true;
                            }
                            catch (URISyntaxException e) {
                                // malformed intent uri
                            }
                        }

                        // Returning false lets the popup load other URLs itself, including an
                        // intent link that fails to parse.
                        return false;
                    }
                });

                newWebView.setWebChromeClient(new WebChromeClient()
                {
                    // Closing the popup removes and destroys only the popup; the overlay stays
                    // on the main WebView, whose flow goes on.
                    @Override
                    public void onCloseWindow(WebView window)
                    {
                        if (newWebView != null) /* always true */
                        {
                            TaxConsentPlugin.this.webViewContainer.removeView(newWebView);
                            newWebView.destroy();
                        }
                    }
                });

                // Returning true tells the WebView that a window was created for the request.
                return true;
            }
        });

        myWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // CookieManager is process-wide, so this clears the app's whole cookie store, not only
        // this WebView's, before accepting first- and third-party cookies for the new session.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true);

        return myWebView;
    }

    private int doSanityCheck(PluginCall call)
    {
        // With both keys missing the result is 1 | 2 | 4 = 7.
        int result = FLAG_OK;

        if (!call.hasOption(INP_URL)) {
            result |= FLAG_URL_MISSING;
        }

        if (!call.hasOption(INP_CHALLENGE)) {
            result |= FLAG_CHALLENGE_MISSING;
        }

        return result;
    }

    private void fireAppActiveEvent()
    {
        // Same event name that PDFViewProxy fires, sent through the plugin's own bridge.
        this.bridge.triggerDocumentJSEvent("appActivity");
    }

    /**
     * e.g. flags 7 give "[ [url][challenge] ]" and flags 5 give "[ [challenge] ]".
     */
    private String getMissingParams(int flagValue) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");

        if (hasFlag(flagValue, FLAG_URL_MISSING)) {
            sb.append("[");
            sb.append(INP_URL);
            sb.append("]");
        }

        if (hasFlag(flagValue, FLAG_CHALLENGE_MISSING)) {
            sb.append("[");
            sb.append(INP_CHALLENGE);
            sb.append("]");
        }

        sb.append(" ]");

        return sb.toString();
    }

    private boolean hasFlag(int currentValue, int flagToCheck) {
        // True when each bit of flagToCheck is set; e.g. hasFlag(5, 4) is true because 5 & 4 = 4.
        return (currentValue & flagToCheck) == flagToCheck;
    }

    private void logParameters(PluginCall call)
    {
        String openUrl = call.getString(INP_URL);
        String redirectUrl = call.getString(INP_CHALLENGE);
        String title = call.getString(INP_TITLE);

        new StringBuilder().append("Got parameters: openUrl=").append(openUrl).append(". redirectUrl=").append(redirectUrl)
                .append(". title=").append(title).append(".");
    }

    private void openUrl(PluginCall call)
    {
        logParameters(call);

        // The overlay is added to the Capacitor WebView itself, used as a ViewGroup, so it draws
        // over the app's web content.
        ViewGroup rootView = getBridge().getWebView();
        AppCompatActivity context = getActivity();
        // Inflated with no parent; it is attached only in the UI-thread task below.
        layout = context.getLayoutInflater().inflate(LayoutIds.layoutId, null);
        toolbar = layout.findViewById(ViewIds.toolbarId);
        webViewContainer = layout.findViewById(ViewIds.webViewContainerId);

        toolbar.setTitle(call.getString(INP_TITLE));
        toolbar.setOnMenuItemClickListener((v) -> {

            // Cancel passes null so resetWebView takes the container's first child as the main
            // WebView, then reports cancelled and resolves the call.
            if (v.getItemId() == ViewIds.cancelMenuItemId)
            {
                TaxConsentPlugin.this.resetWebView(null);

                JSObject response = new JSObject();
                response.put("status", "cancelled");
                // Passing true keeps the event for listeners that register after it fires.
                TaxConsentPlugin.this.notifyListeners("genericWebViewDone", response, true);
                call.resolve(response);

                return true;
            }

            // Other menu items are left to default handling.
            return false;
        });

        context.getMenuInflater().inflate(MenuIds.menuId, toolbar.getMenu());

        // Building, loading and attaching run on the UI thread; the back callback captures this
        // dialogWebView and so tears down this exact view.
        context.runOnUiThread(() -> {

            WebView dialogWebView = buildWebView(call);
            dialogWebView.setWebViewClient(buildCustomClient());
            // The challenge travels as a POST body to url, not as a query string.
            dialogWebView.postUrl(call.getString(INP_URL), buildPostData(call));
            webViewContainer.addView(dialogWebView);

            // A view may have one parent, and addView throws IllegalStateException otherwise, so
            // any earlier parent is detached first.
            if(layout.getParent() != null)
            {
                ((ViewGroup)layout.getParent()).removeView(layout);
            }

            rootView.addView(layout);

            // Enabled on creation and tied to the activity's lifecycle; it steps back through the
            // main WebView's history and cancels the flow once no history is left.
            onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (!dialogWebView.canGoBack()) {
                        TaxConsentPlugin.this.resetWebView(dialogWebView);

                        JSObject response = new JSObject();
                        response.put("status", "cancelled");
                        TaxConsentPlugin.this.notifyListeners("genericWebViewDone", response, true);

                        call.resolve(response);
                    } else {
                        dialogWebView.goBack();
                    }
                }
            };

            context.getOnBackPressedDispatcher().addCallback(getActivity(), onBackPressedCallback);
        });
    }

    @PluginMethod
    public void open(PluginCall call)
    {
        // e.g. url present and challenge missing gives 1 | 4 = 5, so the call is rejected listing
        // [challenge].
        int result = doSanityCheck(call);

        if (result == FLAG_OK)
        {
            openUrl(call);
        }
        else
        {
            call.reject("Missing one or more mandatory call parameters: " + getMissingParams(result));
        }
    }

    private void resetWebView(@Nullable WebView dialogWebView)
    {
        // Removing the overlay from the Capacitor WebView first takes toolbar and container off
        // screen together.
        ViewGroup rootView = getBridge().getWebView();
        rootView.removeView(layout);

        // Null callers rely on the main WebView being the container's first child, which holds
        // because popups are added after it.
        if (dialogWebView == null)
        {
            dialogWebView = (WebView) webViewContainer.getChildAt(0);
        }

        // The view is hidden and detached before destroy, since WebView expects destroy after
        // removal from the view hierarchy.
        dialogWebView.setVisibility(View.INVISIBLE);
        dialogWebView.removeAllViews();
        webViewContainer.removeView(dialogWebView);
        dialogWebView.destroy();
        // A popup still open above it goes with it.
        while (webViewContainer.getChildCount() > 0) {
            WebView popup = (WebView) webViewContainer.getChildAt(0);
            webViewContainer.removeView(popup);
            popup.destroy();
        }

        // Back presses return to the activity's normal handling after this.
        this.onBackPressedCallback.remove();
    }

    public class WebViewBridge
    {
        private PluginCall call;

        public WebViewBridge(PluginCall call)
        {
            this.call = call;
        }

        /**
         * All three outcomes tear down the same way; only the status sent differs.
         */
        private void onCancelled()
        {
            resetWebView(null);
        }

        private void onSigned()
        {
            resetWebView(null);
        }

        private void onError()
        {
            resetWebView(null);
        }

        @JavascriptInterface
        public void receiveMessage(String message)
        {
            new StringBuilder().append("receiveMessage: ").append(message);

            // Matching is by substring on the JSON text, tested in this order. "SendParameters" is
            // ignored, and any message matching no keyword counts as an error. The first result
            // answers the call; messages after it are ignored.
            if (message.contains("SendParameters") || this.call == null)
            {
                return;
            }
            else if (message.contains("cancelSign"))
            {
                // The teardown is only queued here, so the event and resolve below may run before
                // the overlay is gone.
                TaxConsentPlugin.this.getActivity().runOnUiThread(() -> onCancelled());

                JSObject result = new JSObject();
                result.put("status", "cancelled");

                TaxConsentPlugin.this.notifyListeners("genericWebViewDone", result, true);

                this.call.resolve(result);
                this.call = null;
            }
            else if (message.contains("signedDocument"))
            {
                TaxConsentPlugin.this.getActivity().runOnUiThread(() -> onSigned());

                JSObject result = new JSObject();
                result.put("status", "completed");

                TaxConsentPlugin.this.notifyListeners("genericWebViewDone", result, true);

                this.call.resolve(result);
                this.call = null;
            }
            else
            {
                TaxConsentPlugin.this.getActivity().runOnUiThread(() -> onError());

                JSObject result = new JSObject();
                result.put("status", "error");

                TaxConsentPlugin.this.notifyListeners("genericWebViewDone", result, true);

                // Listeners get status error while the call itself is rejected, with the raw
                // message text appended to the reason.
                this.call.reject("Error signing: " + message);
                this.call = null;
            }
        }
    }
}
