package dk.solnetra.drb.plain;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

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
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts()) {
                JSONObject answer = answer(script);
                if (answer != null && callbackId.equals(answer.optString("callbackId"))) {
                    return answer;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Scripts evaluated since the last call of this method: events and late answers. */
    public List<String> newScripts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> all = scripts();
        List<String> fresh = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return fresh;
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
