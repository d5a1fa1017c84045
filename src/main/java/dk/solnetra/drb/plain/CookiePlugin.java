/*
 * Exposes the WebView's shared cookie store to the web layer. One method wipes every cookie and
 * another writes a single name=value cookie for a URL. Both resolve the call from the cookie
 * manager's asynchronous callback rather than immediately.
 */
package dk.solnetra.drb.plain;

import android.webkit.CookieManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin
public class CookiePlugin extends Plugin {
    private final CookieManager cookieManager;

    public CookiePlugin() {
        this.cookieManager = CookieManager.getInstance();
    }

    /**
     * Produces a bare pair such as "session=abc", with no attributes like path or expiry.
     */
    private String getCookieString(String cookieName, String cookieValue) {
        return cookieName + "=" + cookieValue;
    }

    @PluginMethod
    public void clearCookies(PluginCall call) {
        // The call resolves once removal finishes, whatever the boolean reports, including when
        // there was nothing to remove.
        cookieManager.removeAllCookies(removed -> call.success());
    }

    @PluginMethod
    public void setWebViewCookie(PluginCall call) {
        String cookieName = call.getString("cookieName");
        String cookieValue = call.getString("cookieValue");
        String cookieUrl = call.getString("cookieUrl");

        if (cookieName == null || cookieName.isEmpty()) {
            call.reject("No cookie name provided");
            return;
        }

        if (cookieValue == null || cookieValue.isEmpty()) {
            call.reject("No cookie value provided");
            return;
        }

        if (cookieUrl == null || cookieUrl.isEmpty()) {
            call.reject("No cookie url provided");
            return;
        }

        cookieManager.setCookie(
                cookieUrl,
                getCookieString(cookieName, cookieValue),
                aBoolean -> {
                    // The boolean from the cookie manager decides between success and rejection.
                    if (aBoolean) {
                        call.success();
                    } else {
                        call.reject("Could not set WebView cookie in Android");
                    }
                }
        );
    }
}
