package dk.solnetra.drb.plain;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web side: posts plugin calls to the bridge's "androidBridge" interface as the
 * page does, and reads back what the app evaluates in the WebView (answers and events).
 */
public class WebSide {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private final WebView webView;
    private int nextCallbackId = 1;
    private int seen;

    public WebSide(Bridge bridge) {
        this.webView = bridge.getWebView();
    }

    /** Calls a plugin method and waits for its answer: {callbackId, success, data | error}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject answer = answerTo(post(pluginId, methodName, options), 20_000);
        if (answer == null) {
            throw new AssertionError("no answer from " + pluginId + "." + methodName);
        }
        return answer;
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The first answer to callbackId, or null when none comes within timeoutMillis. */
    public JSONObject answerTo(String callbackId, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            List<JSONObject> answers = answersTo(callbackId);
            if (!answers.isEmpty()) {
                return answers.get(0);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Lets the app run for a while: the main looper and the plugins' thread. */
    public void settle(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
    }

    /** Adds a listener for the plugin's event as the page does; each event answers its callback id. */
    public String listen(String pluginId, String eventName) throws Exception {
        return post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
    }

    /** Every answer to callbackId so far: a listener's events, oldest first. */
    public List<JSONObject> answersTo(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> answers = new ArrayList<>();
        for (String script : scripts()) {
            JSONObject answer = answer(script);
            if (answer != null && callbackId.equals(answer.optString("callbackId"))) {
                answers.add(answer);
            }
        }
        return answers;
    }

    /** Scripts evaluated since the last call of this method: events and late answers. */
    public List<String> newScripts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> all = scripts();
        List<String> fresh = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return fresh;
    }

    private static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The newest WebView the app shows over its own page (an overlay), or null. */
    public WebView overlay() {
        shadowOf(Looper.getMainLooper()).idle();
        return newestWebView(webView);
    }

    private static WebView newestWebView(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
            if (child instanceof ViewGroup) {
                WebView found = newestWebView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays the web engine for one navigation of view to url: asks the app's WebViewClient, and
     * unless it takes the URL itself, loads it and reports the page as started and finished.
     */
    public static void navigate(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client.shouldOverrideUrlLoading(view, request(url))) {
            return;
        }
        ShadowWebView engine = shadowOf(view);
        if (view.copyBackForwardList().getSize() == 0 && view.getUrl() != null) {
            engine.pushEntryToHistory(view.getUrl());
        }
        view.loadUrl(url);
        engine.pushEntryToHistory(url);
        load(view);
    }

    /**
     * Plays the web engine for the page view was asked to load: the request goes through the app's
     * shouldInterceptRequest, then the page starts and finishes. Returns the app's own response
     * for it, or null when the engine would fetch it.
     */
    public static WebResourceResponse load(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = view.getUrl();
        WebResourceResponse response = client.shouldInterceptRequest(view, request(url));
        client.onPageStarted(view, url, null);
        client.doUpdateVisitedHistory(view, url, false);
        client.onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    /** The page calls method(argument) on the JavaScript interface the app added under name. */
    public static void callInterface(WebView view, String name, String method, String argument) throws Exception {
        Object target = shadowOf(view).getJavascriptInterface(name);
        java.lang.reflect.Method m = target.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(target, argument);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON of a "fromNative" answer, or null for any other script. */
    public static JSONObject answer(String script) throws Exception {
        if (!script.startsWith(ANSWER)) {
            return null;
        }
        return new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
    }

    private List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).getScripts();
    }
}
