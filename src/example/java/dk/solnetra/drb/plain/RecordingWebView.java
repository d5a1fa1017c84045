package dk.solnetra.drb.plain;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last script the app evaluates; the web side needs each
 * answer and event in turn (and the javascript: URLs it loads). It also lacks postUrl. Named in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();
    private byte[] postData;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }

    /**
     * A javascript: URL is a script the app runs in the page, as evaluateJavascript is: the
     * WebView stays on its page.
     */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            synchronized (scripts) {
                scripts.add(url);
            }
            return;
        }
        super.loadUrl(url);
    }

    /** Robolectric's WebView has no postUrl: keeps the body and loads the URL as loadUrl does. */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        this.postData = postData;
        loadUrl(url);
    }

    /** The body of the last postUrl, or null. */
    public byte[] getPostData() {
        return postData;
    }

    /** Every script evaluated so far, oldest first. */
    public List<String> getScripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }
}
