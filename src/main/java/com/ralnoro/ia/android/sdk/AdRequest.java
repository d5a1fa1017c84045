/*
 * Builds the final URL once, in the constructor: each parameter's key and value are URL-encoded as
 * UTF-8 and appended in the map's iteration order.
 */
package com.ralnoro.ia.android.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

// An ad to load: the ad server's URL with the request's parameters added to its query.
public class AdRequest {
    private final String url;

    public AdRequest(String url, Map params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder(url);
        if (params != null) {
            // Example: a base of "s" with {k: v} gives "s?k=v", while a base of "s?x=1" gives
            // "s?x=1&k=v".
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                builder.append(separator)
                        .append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
                separator = '&';
            }
        }
        this.url = builder.toString();
    }

    public String getUrl() {
        return url;
    }
}
