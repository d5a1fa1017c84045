/*
 * Checks the CookiePlugin against the platform CookieManager: setting a named cookie for a URL,
 * clearing all cookies, and the error answers when the name is empty or the URL is absent.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class CookiePluginTest {
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        web = new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    @Test
    public void setWebViewCookieSetsTheCookieAndClearCookiesRemovesIt() throws Exception {
        JSONObject answer = web.call("CookiePlugin", "setWebViewCookie", new JSONObject()
            .put("cookieName", "session").put("cookieValue", "abc123").put("cookieUrl", "https://bank.example/app"));

        // The answer's own text is the assertion message, so a failed set shows the plugin's error
        // in the test output.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // CookieManager returns the cookies for a URL as name=value pairs. An exact match means
        // this URL holds just the one cookie that was set.
        assertEquals("session=abc123", CookieManager.getInstance().getCookie("https://bank.example/app"));

        assertTrue(web.call("CookiePlugin", "clearCookies", null).getBoolean("success"));
        // hasCookies false shows that no cookie remains for any URL after clearCookies.
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void setWebViewCookieRejectsWhatIsMissing() throws Exception {
        // An empty cookieName counts as missing. The second call leaves cookieUrl out entirely.
        // Each case gets its own message.
        JSONObject noName = web.call("CookiePlugin", "setWebViewCookie", new JSONObject()
            .put("cookieName", "").put("cookieValue", "v").put("cookieUrl", "https://bank.example"));
        JSONObject noUrl = web.call("CookiePlugin", "setWebViewCookie", new JSONObject()
            .put("cookieName", "n").put("cookieValue", "v"));

        assertFalse(noName.getBoolean("success"));
        assertEquals("No cookie name provided", noName.getJSONObject("error").getString("message"));
        assertEquals("No cookie url provided", noUrl.getJSONObject("error").getString("message"));
    }
}
