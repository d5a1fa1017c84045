/*
 * Opens URL connections through one shared factory object and returns the HttpURLConnection that
 * URL.openConnection gives. It logs a warning when that connection is not HTTPS. getInstance
 * creates the object on its first call, and open keeps no state between calls.
 */
package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpURLConnectionFactory - opens HTTP(S) connections used for transfer to the server
 */
public class HttpURLConnectionFactory {

    private final String tag = HttpURLConnectionFactory.class.getSimpleName();

    private static HttpURLConnectionFactory instance = null;

    private HttpURLConnectionFactory(){
    }

    public static HttpURLConnectionFactory getInstance() {
        if( instance == null ) {
            instance = new HttpURLConnectionFactory();
        }
        return instance;
    }

    public HttpURLConnection open(URL url) throws IOException {
        // The cast expects the URL's protocol to give an HttpURLConnection; a file URL, for
        // example, makes this line throw ClassCastException.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        if( con instanceof HttpsURLConnection) {
            HttpsURLConnection scon = (HttpsURLConnection) con;
        }
        else
        {
            // Plain HTTP connections are still returned after this warning; nothing is refused.
            SLog.w(tag, "Opening unsecured HTTP channel.");
        }

        return con;
    }
}
