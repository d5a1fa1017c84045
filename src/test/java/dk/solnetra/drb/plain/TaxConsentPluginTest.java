/*
 * Tests the TaxConsent plugin, which shows a consent page in an overlay WebView and answers the
 * open call only when the page, a popup or the back button ends the flow. Each test posts open
 * through the bridge, waits for the overlay, then acts as the page by calling receiveMessage on
 * its Android interface and reads the call's answers and events. It covers the posted form, the
 * completing, cancelling and failing messages, self-closing popups, back navigation and missing
 * parameters.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class TaxConsentPluginTest {
    private MainActivity activity;
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebSide(activity.getBridge());
    }

    /**
     * Posts open without waiting for its answer, then polls up to 100 times at 20 ms, about two
     * seconds, for the overlay; the call id is returned even if no overlay appears.
     */
    private String open() throws Exception {
        String id = web.post("TaxConsent", "open", new JSONObject()
            .put("url", "https://skat.example/consent").put("challenge", "a b&c").put("title", "Samtykke"));
        for (int i = 0; i < 100 && web.overlay() == null; i++) {
            Thread.sleep(20);
        }
        return id;
    }

    private JSONObject answerWhenThePageSays(String message) throws Exception {
        String call = open();
        WebSide.callInterface(web.overlay(), "Android", "receiveMessage", message);
        return web.answerTo(call, 5_000);
    }

    @Test
    public void postsTheChallengeAndCompletesWhenSigned() throws Exception {
        String done = web.listen("TaxConsent", "genericWebViewDone");
        String call = open();
        WebView overlay = web.overlay();
        // The challenge goes out form-encoded in the POST body: "a b&c" becomes a%20b%26c, with
        // the space as %20 rather than a plus.
        assertEquals("SAMTYKKEPARM=a%20b%26c&submit=submit",
            new String(((RecordingWebView) Shadow.extract(overlay)).getPostData(), StandardCharsets.UTF_8));
        assertEquals("https://skat.example/consent", overlay.getUrl());

        WebSide.callInterface(overlay, "Android", "receiveMessage", "{\"type\":\"SendParameters\"}");
        // A SendParameters message must not answer the call, so a 200 ms wait gives nothing.
        assertNull(web.answerTo(call, 200));
        WebSide.callInterface(overlay, "Android", "receiveMessage", "{\"type\":\"signedDocument\"}");
        assertEquals("completed", web.answerTo(call, 5_000).getJSONObject("data").getString("status"));
        assertEquals(1, web.answersTo(done).size());
        assertNull(web.overlay());
        // A message after completion, with the overlay gone, must raise no second done event and
        // no second answer.
        WebSide.callInterface(overlay, "Android", "receiveMessage", "{\"type\":\"late\"}");
        assertEquals(1, web.answersTo(done).size());
        assertEquals(1, web.answersTo(call).size());
    }

    @Test
    public void aPopupThatClosesItselfLeavesTheFlowOpen() throws Exception {
        String call = open();
        WebView main = web.overlay();
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow hands a new popup back through the WebViewTransport in the message; the
        // popup then becomes the visible overlay.
        opened.obj = main.new WebViewTransport();
        shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, opened);
        WebView popup = web.overlay();
        assertNotSame(main, popup);

        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertSame(main, web.overlay());
        assertNull(web.answerTo(call, 200));
        WebSide.callInterface(main, "Android", "receiveMessage", "{\"type\":\"signedDocument\"}");
        assertEquals("completed", web.answerTo(call, 5_000).getJSONObject("data").getString("status"));
        assertNull(web.overlay());
    }

    @Test
    public void cancelAndErrorMessages() throws Exception {
        assertEquals("cancelled", answerWhenThePageSays("\"cancelSign\"").getJSONObject("data").getString("status"));
        // The page's message is JSON text: the string "cancelSign" cancels, while another, such as
        // "boom", fails with its raw text, quotes kept, after "Error signing: ".
        assertEquals("Error signing: \"boom\"", answerWhenThePageSays("\"boom\"").getJSONObject("error").getString("message"));
    }

    @Test
    public void backOnTheFirstPageCancels() throws Exception {
        String call = open();
        WebSide.navigate(web.overlay(), "https://skat.example/step2");
        // After one navigation the test expects no answer from the first back press and cancelled
        // from the second.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(web.answerTo(call, 200));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("cancelled", web.answerTo(call, 5_000).getJSONObject("data").getString("status"));
    }

    @Test
    public void rejectsMissingParameters() throws Exception {
        assertEquals("Missing one or more mandatory call parameters: [ [url][challenge] ]",
            web.call("TaxConsent", "open", new JSONObject()).getJSONObject("error").getString("message"));
    }
}
