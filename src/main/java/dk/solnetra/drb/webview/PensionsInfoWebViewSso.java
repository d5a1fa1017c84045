/*
 * Opens a full-screen native WebView over the Capacitor web view for a single sign-on flow and
 * reports how the flow ended back to JavaScript. openWebView checks the required call options, and
 * openUrl then inflates a toolbar layout, builds the WebView with the custom client and the
 * ScriptBridge, and registers a back handler. The client fetches the first page with the caller's
 * extra headers and forwards page messages to the bridge. It ends the flow when navigation reaches
 * the target base URL, or when a recorded pensions-info action matches a logout or failure URL.
 * Each exit removes the layout, destroys the WebView and resolves the call with a result object;
 * closing or backing out yields code 5.
 */
package dk.solnetra.drb.webview;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import dk.solnetra.drb.plain.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@CapacitorPlugin
public class PensionsInfoWebViewSso extends Plugin {

    /**
     * Keys read from the PluginCall options; doSanityCheck requires all of them except
     * terminateValues.
     */
    public static final String INP_OPEN_URL = "openUrl";
    public static final String INP_RESPONSE_URL = "responseUrl";
    public static final String INP_TARGET_URL = "targetBaseUrl";
    public static final String INP_PARAM_NAMES = "parameterNames";
    public static final String INP_HEADERS = "headers";
    public static final String INP_TERMINATE_VALUES = "terminateValues";
    public static final String INP_TITLE = "title";
    /**
     * Markers matched against the action recorded from page messages and against navigated URLs;
     * the codes are the values returned under the key "code" for success, failure and a user
     * close.
     */
    public static final String PENSIONS_INFO_URL_DONE = "Logout?fromSso=true";
    public static final String PENSIONS_INFO_ACTION_DONE = "ReportSentWithSucces";
    public static final String PENSIONS_INFO_CODE_DONE = "3";
    public static final String PENSIONS_INFO_URL_ERROR = "action=ReportSentWithFailure";
    public static final String PENSIONS_INFO_ACTION_ERROR = "ReportSentWithFailure";
    public static final String PENSIONS_INFO_CODE_ERROR = "10";
    public static final String PENSIONS_INFO_PARAM_NAME = "code";
    public static final String PENSIONS_INFO_CODE_MODAL_CLOSE = "5";
    /**
     * Bit flags for doSanityCheck: FLAG_OK is bit 0 and each missing option sets its own higher
     * bit, so a result equal to FLAG_OK means nothing was missing.
     */
    public static final int FLAG_OK = 1;
    public static final int FLAG_URL_MISSING = 1 << 1;
    public static final int FLAG_REDIRECT_URL_MISSING = 1 << 2;
    public static final int FLAG_PARAMETER_NAMES_MISSING = 1 << 3;
    public static final int FLAG_TITLE_MISSING = 1 << 4;
    public static final int FLAG_HEADERS_MISSING = 1 << 5;
    public static final int FLAG_RESPONSE_URL_MISSING = 1 << 6;
    /**
     * Assigned once the back callback is registered on the UI thread; each exit removes it so back
     * presses return to the app.
     */
    private OnBackPressedCallback onBackPressedCallback;
    private ScriptBridge scriptBridge;
    private FrameLayout webviewContainer;
    private Toolbar toolbar;
    /**
     * Last message action received through ScriptBridge; openWebView resets it to empty and
     * shouldOverrideUrlLoading reads it to decide pensions-info success or failure.
     */
    private String pensionInfoResult;
    /**
     * The inflated toolbar and container layout, kept so each exit path can detach it from the
     * bridge web view.
     */
    private View layout;

    /**
     * Gives an empty list when the array is null or cannot be parsed, so callers can always stream
     * the result.
     */
    private List<String> JSArrayToStringList(final JSArray jsArray) {
        List<String> ret = new ArrayList<>();
        if (jsArray != null) {
            try {
                ret = jsArray.toList();
            } catch (JSONException e) {

            }
        }
        return ret;
    }

    /**
     * The client is bound to one call, so each handler reads that call's options at the moment the
     * event fires.
     */
    private WebViewClient buildCustomClient(final PluginCall call) {
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Forward the action of messages posted from the response origin to the native bridge
                view.evaluateJavascript("window.addEventListener('message'," +
                        "(e) => {" +
                        "if(\"" + call.getString(INP_RESPONSE_URL) + "\"===e.origin){" +
                        "Android.logData(e[e.message?\"message\":\"data\"].action)" +
                        "}})", null);
                super.onPageFinished(view, url);
            }

            // Called off the UI thread for each resource request. Only a request whose URL exactly
            // equals openUrl is fetched natively; returning null lets the WebView load everything
            // else itself, including openUrl when the headers array is empty.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.equals(call.getString(INP_OPEN_URL))) {
                    return null;
                }
                try {
                    List<String> headers = call.getArray(INP_HEADERS).toList();
                    if (headers.isEmpty()) {
                        return null;
                    } else {
                        return fetchResponse(url, headers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Performs the request synchronously with OkHttp, which is allowed because this
            // callback does not run on the UI thread. Any failure, including a header entry
            // without a comma, which makes headerTokens[1] throw, falls into the catch and returns
            // null, so the WebView then fetches the page itself.
            private WebResourceResponse fetchResponse(String url, List<String> rawHeaders) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request.Builder builder = new Request.Builder().url(url.trim());
                    for (String rawHeader : rawHeaders) {
                        // Each entry is "name,value": "Authorization,Bearer abc" adds the header
                        // Authorization: Bearer abc, and any text after a second comma is dropped.
                        String[] headerTokens = rawHeader.split(",");
                        builder.addHeader(headerTokens[0], headerTokens[1]);
                    }
                    Request request = builder.build();
                    Response response = client.newCall(request).execute();

                    // The page keeps the response's type, charset, status and headers, and its
                    // cookies go to the WebView's cookie store, as if the WebView had fetched it.
                    for (String cookie : response.headers("Set-Cookie")) {
                        CookieManager.getInstance().setCookie(url, cookie);
                    }
                    // A HashMap keeps one value per name, and response.header(name) yields the
                    // last value when a header repeats.
                    Map<String, String> responseHeaders = new HashMap<>();
                    for (String name : response.headers().names()) {
                        responseHeaders.put(name, response.header(name));
                    }
                    // The MIME type is rebuilt without parameters and the charset defaults to
                    // utf-8. An empty reason phrase becomes, for example, "HTTP 200", because
                    // WebResourceResponse rejects an empty one. The body stream is handed to the
                    // WebView to read.
                    MediaType type = response.body().contentType();
                    return new WebResourceResponse(
                            type == null ? null : type.type() + "/" + type.subtype(),
                            type == null || type.charset() == null ? "utf-8" : type.charset().name(),
                            response.code(),
                            response.message().isEmpty() ? "HTTP " + response.code() : response.message(),
                            responseHeaders,
                            response.body().byteStream());
                } catch (Exception e) {
                    // No worries. Just return null
                    return null;
                }
            }

            // Decides for each navigation whether the flow ends; returning true stops the WebView
            // from loading the URL. The appActivity document event fires first on every
            // navigation, whether or not the flow ends.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                fireAppActiveEvent();
                JSObject params = new JSObject();
                boolean overrideUrlLoading = false;
                String url = request.getUrl().toString();
                if (url.startsWith(call.getString(INP_TARGET_URL))) {
                    overrideUrlLoading = true;
                    if (call.hasOption(INP_TERMINATE_VALUES)) {
                        if (hasTerminateValue(call, request.getUrl())) {
                            params = buildParamsObject(request.getUrl());
                        } else {
                            overrideUrlLoading = false;
                        }
                    } else {
                        params = buildParamsObject(request.getUrl());
                    }
                }
                else if (pensionInfoResult.contains(PENSIONS_INFO_ACTION_DONE) &&  url.contains(PENSIONS_INFO_URL_DONE)) {
                    overrideUrlLoading = true;
                    params.put(PENSIONS_INFO_PARAM_NAME, PENSIONS_INFO_CODE_DONE);
                }
                else if (pensionInfoResult.contains(PENSIONS_INFO_ACTION_ERROR) &&  (url.contains(PENSIONS_INFO_URL_DONE) || url.contains(PENSIONS_INFO_URL_ERROR))) {
                    overrideUrlLoading = true;
                    params.put(PENSIONS_INFO_PARAM_NAME, PENSIONS_INFO_CODE_ERROR);
                }

                // Listeners get the result first and it is retained until consumed. The back
                // callback is then removed, the layout is detached and the WebView destroyed, and
                // the call is resolved with the same params.
                if (overrideUrlLoading) {
                    notifyListeners("pensionsInfoFlowCompleted", params, true);
                    onBackPressedCallback.remove();
                    view.setVisibility(View.INVISIBLE);
                    getBridge().getWebView().removeView(layout);
                    view.removeAllViews();
                    view.destroy();
                    call.resolve(params);
                }
                return overrideUrlLoading;
            }

            // Copies each named query parameter; a name absent from the URL gets a null value, and
            // an unreadable parameterNames option yields an empty object.
            private JSObject buildParamsObject(Uri uri) {
                JSObject params = new JSObject();
                List<String> parameters = new ArrayList<>();
                try {
                    parameters = call.getArray(INP_PARAM_NAMES).toList();
                } catch (JSONException e) {
                    Log.e("drb", "Could not read one or more parameters from call. Message: " + e.getMessage());
                }
                for (String parameter : parameters) {
                    params.put(parameter, uri.getQueryParameter(parameter));
                }
                return params;
            }

            // True when any named query parameter equals any terminate value. With parameterNames
            // ["code","error"], terminateValues ["denied"] and a URL ending in ?error=denied, it
            // returns true. Unreadable arrays are logged and count as no match.
            private boolean hasTerminateValue(PluginCall call, Uri uri) {
                try {
                    List<String> parameters = call.getArray(INP_PARAM_NAMES).toList();
                    List<String> terminateValues = call.getArray(INP_TERMINATE_VALUES).toList();
                    for (String parameter : parameters) {
                        for (String value : terminateValues) {
                            if (value.equals(uri.getQueryParameter(parameter))) {
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("drb", "Could not read one or more parameters from call. Message: " + e.getMessage());
                }
                return false;
            }

        };
    }

    /**
     * Uses the application context, so the WebView holds no reference to the activity. It clears
     * cached pages and files so each flow starts fresh, and enables JavaScript, which the injected
     * message listener and the Android bridge need, while file URLs are kept from reading other
     * files.
     */
    private WebView buildWebView() {
        WebView webView = new WebView(getContext().getApplicationContext());
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Cookies, including third-party ones, are accepted so that cookies set by pages and those
        // copied in fetchResponse are sent on later requests.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        return webView;
    }

    /**
     * Starts from FLAG_OK and ORs in one bit per missing required option; for example, a call
     * missing title and headers gives 1|16|32 = 49.
     */
    private int doSanityCheck(PluginCall call) {
        int result = FLAG_OK;

        if (!call.hasOption(INP_OPEN_URL)) {
            result |= FLAG_URL_MISSING;
        }

        if (!call.hasOption(INP_TARGET_URL)) {
            result |= FLAG_REDIRECT_URL_MISSING;
        }

        if (!call.hasOption(INP_PARAM_NAMES)) {
            result |= FLAG_PARAMETER_NAMES_MISSING;
        }

        if (!call.hasOption(INP_TITLE)) {
            result |= FLAG_TITLE_MISSING;
        }

        if (!call.hasOption(INP_HEADERS)) {
            result |= FLAG_HEADERS_MISSING;
        }

        if (!call.hasOption(INP_RESPONSE_URL)) {
            result |= FLAG_RESPONSE_URL_MISSING;
        }
        return result;
    }

    /**
     * Dispatches the appActivity event on the document of the Capacitor page.
     */
    private void fireAppActiveEvent() {
        bridge.triggerDocumentJSEvent("appActivity");
    }

    /**
     * Lists missing options in a fixed order, and the FLAG_OK bit is ignored; for 49 it returns "[
     * [title][headers] ]".
     */
    private String getMissingParams(final int flag) {
        StringBuilder result = new StringBuilder();

        result.append("[ ");

        if (this.hasFlag(flag, PensionsInfoWebViewSso.FLAG_URL_MISSING)) {
            result.append("[");
            result.append(INP_OPEN_URL);
            result.append("]");
        }

        if (this.hasFlag(flag, PensionsInfoWebViewSso.FLAG_REDIRECT_URL_MISSING)) {
            result.append("[");
            result.append(INP_TARGET_URL);
            result.append("]");
        }

        if (this.hasFlag(flag, PensionsInfoWebViewSso.FLAG_PARAMETER_NAMES_MISSING)) {
            result.append("[");
            result.append(INP_PARAM_NAMES);
            result.append("]");
        }

        if (this.hasFlag(flag, PensionsInfoWebViewSso.FLAG_TITLE_MISSING)) {
            result.append("[");
            result.append(INP_TITLE);
            result.append("]");
        }

        if (this.hasFlag(flag, PensionsInfoWebViewSso.FLAG_HEADERS_MISSING)) {
            result.append("[");
            result.append(INP_HEADERS);
            result.append("]");
        }

        if (this.hasFlag(flag, PensionsInfoWebViewSso.FLAG_RESPONSE_URL_MISSING)) {
            result.append("[");
            result.append(INP_RESPONSE_URL);
            result.append("]");
        }

        result.append(" ]");

        return result.toString();

    }

    /**
     * True only when every bit of check is also set in flag.
     */
    private boolean hasFlag(final int flag, final int check) {
        return (flag & check) == check;
    }

    private void logParameters(PluginCall call) {
        String url = call.getString(INP_OPEN_URL);
        String targetBaseUrl = call.getString(INP_TARGET_URL);
        String responseUrl = call.getString(INP_RESPONSE_URL);
        String title = call.getString(INP_TITLE);
        JSArray parameterNames = call.getArray(INP_PARAM_NAMES);
        JSArray headers = call.getArray(INP_HEADERS);
        JSArray terminateOnParamValue = call.getArray(INP_TERMINATE_VALUES);

        // Absent or unreadable arrays become empty lists, so the joins below produce empty text
        // instead of failing.
        Collection<String> jsParamArray = this.JSArrayToStringList(parameterNames);
        Collection<String> jsHeaders = this.JSArrayToStringList(headers);
        Collection<String> terminateValues = this.JSArrayToStringList(terminateOnParamValue);

        String.format(
                "Got parameters: " +
                        "openUrl=%s." +
                        "redirectUrl=%s." +
                        "responseUrl=%s." +
                        "title=%s." +
                        "parameters=%s." +
                        "headers=%s." +
                        "terminateOnParamValue=%s." +
                        "",
                url,
                targetBaseUrl,
                responseUrl,
                title,
                jsParamArray.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(",")),
                jsHeaders.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(",")),
                terminateValues.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(","))
        );
    }

    /**
     * Inflation, the toolbar listener and the menu are set up first; only WebView creation,
     * loading and attachment are posted to the UI thread.
     */
    private void openUrl(PluginCall call) {
        this.logParameters(call);
        final ViewGroup parentView = this.getBridge().getWebView();
        final AppCompatActivity activity = this.getActivity();

        // Inflated without a parent, so its layout params take effect only once it is added to the
        // bridge web view.
        layout = activity.getLayoutInflater().inflate(R.layout.webview_layout, null);

        toolbar = layout.findViewById(R.id.toolbar);
        webviewContainer = layout.findViewById(R.id.webview_container);
        // The callback stores each forwarded action in pensionInfoResult, so the last message
        // received wins.
        scriptBridge = new ScriptBridge(this.getContext(), (result) -> pensionInfoResult = result);

        toolbar.setTitle(call.getString("title"));
        // The close item tears down like a finished flow but resolves code 5 without notifying
        // listeners. It expects the WebView at index 0 of the container and the back callback to
        // be registered already.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.close_item) {
                parentView.removeView(layout);
                WebView webView = (WebView) webviewContainer.getChildAt(0);
                webView.removeAllViews();
                webView.destroy();
                JSObject result = new JSObject();
                result.put("code", PENSIONS_INFO_CODE_MODAL_CLOSE);
                call.resolve(result);
                onBackPressedCallback.remove();
                return true;
            }
            return false;
        });

        activity.getMenuInflater().inflate(R.menu.webview_menu, toolbar.getMenu());

        activity.runOnUiThread(() -> {
            final WebView webView = buildWebView();

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            // The client and the Android bridge are installed before loadUrl, so the first request
            // is intercepted and the first page gets the message listener.
            webView.setWebViewClient(buildCustomClient(call));
            webView.addJavascriptInterface(scriptBridge, "Android");
            webView.loadUrl(call.getString(INP_OPEN_URL));
            webviewContainer.addView(webView);

            parentView.addView(layout);

            // Back navigates within the WebView history while it can; on the first page it closes
            // the view, resolves code 5 and removes itself.
            onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (!webView.canGoBack()) {
                        parentView.removeView(layout);
                        webView.removeAllViews();
                        webView.destroy();

                        JSObject result = new JSObject();
                        result.put("code", PENSIONS_INFO_CODE_MODAL_CLOSE);
                        call.resolve(result);
                        this.remove();
                    } else {
                        webView.goBack();
                    }
                }
            };

            // Bound to the activity's lifecycle, so the dispatcher drops the callback when the
            // activity is destroyed.
            activity.getOnBackPressedDispatcher().addCallback(this.getActivity(), onBackPressedCallback);
        });
    }

    /**
     * Entry point from JavaScript. It clears the previous action so a stale result cannot end a
     * new flow, then either opens the view or rejects with the list of missing options.
     */
    @PluginMethod
    public void openWebView(PluginCall call) {
        pensionInfoResult = "";
        int sanity = this.doSanityCheck(call);
        if (sanity == FLAG_OK) {
            openUrl(call);
        } else {
            call.reject("Missing one or more mandatory call parameters: " + this.getMissingParams(sanity));
        }
    }

    private static class ScriptBridge {
        Context context;
        LogListener listener;

        public interface LogListener {
            void onDataReceived(String action);
        }

        ScriptBridge(final Context context, final LogListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Passes the message action unchanged to the listener.
         */
        @JavascriptInterface
        public void logData(String data) {
            listener.onDataReceived(data);
        }
    }
}
