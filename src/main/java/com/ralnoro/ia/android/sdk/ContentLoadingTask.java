/*
 * Fetches one URL with HttpURLConnection, following redirects, and passes either the body or an
 * error string to its listener on the thread that runs the task. When cancel() comes before the
 * fetch ends, the listener is not called.
 */
package com.ralnoro.ia.android.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Fetches an ad's HTML off the UI thread, as the ad's WebView would (same user agent), and reports it
// to its listener, unless it was cancelled first.
public class ContentLoadingTask implements Runnable {

    public interface ContentLoadingListener {
        void loadComplete(String response, String error);
    }

    private final String url;
    private final String userAgent;
    private final ContentLoadingListener listener;
    /**
     * Volatile so that a cancel() from another thread is seen by run().
     */
    private volatile boolean cancelled = false;

    public ContentLoadingTask(String url, String userAgent, ContentLoadingListener listener) {
        this.url = url;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        String response = null;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int status = connection.getResponseCode();
            // Any 2xx status counts as success; for example, 200 is read, while 304 gives the
            // error "HTTP status 304".
            if (status / 100 == 2) {
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads until read returns -1, then decodes the body as UTF-8 whatever charset
                    // the response declares.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    response = new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            } else {
                error = "HTTP status " + status;
            }
        } catch (Exception e) {
            // Failures such as a bad URL or an I/O error become a "SimpleName: message" string
            // instead of propagating.
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Checked only after the fetch, so cancelling stops the callback but not the network call
        // itself.
        if (!cancelled) {
            listener.loadComplete(response, error);
        }
    }
}
