/*
 * Tests the PensionsInfoWebViewSso plugin's openWebView. The first page request carries the
 * headers given by the caller, the overlay exposes an Android JavaScript interface, and the flow
 * can be answered with numeric completion codes. A MockWebServer serves that first page and
 * records the request, so the test can check headers, cookie storage, MIME type and charset. Other
 * tests cover the target URL, the close item and back presses, and the two extra mandatory keys.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class PensionsInfoWebViewSsoTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server. It is started in
     * start and shut down in stop.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private WebSide web;

    @Before
    public void start() throws Exception {
        server.start();
        Device.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebSide(activity.getBridge());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Each header is one "name,value" string; here it is an Authorization bearer value.
     * responseUrl is the origin the page's message listener checks against. Like the other overlay
     * tests, this polls every 20 ms, up to 100 times, for the overlay.
     */
    private String open() throws Exception {
        String id = web.post("PensionsInfoWebViewSso", "openWebView", new JSONObject()
            .put("openUrl", server.url("/sso").toString()).put("targetBaseUrl", "https://app.example/done")
            .put("parameterNames", new JSONArray().put("status")).put("title", "PensionsInfo")
            .put("headers", new JSONArray().put("Authorization,Bearer t0k3n")).put("responseUrl", "https://pi.example"));
        for (int i = 0; i < 100 && web.overlay() == null; i++) {
            Thread.sleep(20);
        }
        return id;
    }

    @Test
    public void firstPageIsFetchedWithTheHeadersAndCanCallTheApp() throws Exception {
        // The response declares ISO-8859-1 and sets cookie sid. Both must come through, to the
        // WebResourceResponse and to CookieManager.
        server.enqueue(new MockResponse().setBody("<html>pensions</html>")
            .setHeader("Content-Type", "text/html; charset=iso-8859-1").setHeader("Set-Cookie", "sid=s1; Path=/"));
        open();
        WebView overlay = web.overlay();
        // The Android interface must already be registered by the time the overlay shows.
        assertNotNull(shadowOf(overlay).getJavascriptInterface("Android"));

        // load makes the overlay request its first page. takeRequest below waits until the server
        // has received that request.
        WebResourceResponse page = WebSide.load(overlay);

        RecordedRequest request = server.takeRequest();
        assertEquals("/sso", request.getPath());
        assertEquals("Bearer t0k3n", request.getHeader("Authorization"));
        // The body is plain ASCII, so decoding it as UTF-8 gives the same text as ISO-8859-1
        // would.
        assertEquals("<html>pensions</html>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("text/html", page.getMimeType());
        // The charset is split off the Content-Type header: MIME type text/html with encoding
        // ISO-8859-1.
        assertEquals("ISO-8859-1", page.getEncoding());
        assertEquals(200, page.getStatusCode());
        assertEquals("sid=s1", CookieManager.getInstance().getCookie(server.url("/sso").toString()));
        // The message listener may reach the page as a bridge script or as JavaScript evaluated in
        // the overlay. Both are searched for the origin check against responseUrl.
        String listener = web.newScripts().toString() + shadowOf(overlay).getLastEvaluatedJavascript();
        assertEquals(true, listener.contains("\"https://pi.example\"===e.origin"));
    }

    @Test
    public void completionCodesFollowThePagesLastAction() throws Exception {
        String flow = web.listen("PensionsInfoWebViewSso", "pensionsInfoFlowCompleted");
        String sent = open();
        // Logging "ReportSentWithSucces", spelled as the page sends it, and then navigating to the
        // logout URL with fromSso=true ends the flow with code 3.
        WebSide.callInterface(web.overlay(), "Android", "logData", "ReportSentWithSucces");
        WebSide.navigate(web.overlay(), "https://pi.example/Logout?fromSso=true");
        assertEquals("3", web.answerTo(sent, 5_000).getJSONObject("data").getString("code"));

        String failed = open();
        // A failure log followed by the report URL ends the flow with code 10. Both flows fire the
        // completion event, so the listener receives two answers.
        WebSide.callInterface(web.overlay(), "Android", "logData", "ReportSentWithFailure");
        WebSide.navigate(web.overlay(), "https://pi.example/report?action=ReportSentWithFailure");
        assertEquals("10", web.answerTo(failed, 5_000).getJSONObject("data").getString("code"));
        assertEquals(2, web.answersTo(flow).size());
    }

    @Test
    public void targetUrlAnswersWithItsParameters() throws Exception {
        String call = open();
        WebSide.navigate(web.overlay(), "https://app.example/done?status=ok");
        assertEquals("ok", web.answerTo(call, 5_000).getJSONObject("data").getString("status"));
    }

    @Test
    public void closeAndBackAnswerCodeFive() throws Exception {
        String closed = open();
        View layout = (View) web.overlay().getParent().getParent();
        androidx.appcompat.widget.Toolbar toolbar = layout.findViewById(R.id.toolbar);
        // The toolbar close item ends the flow with code 5 and leaves no back callback enabled.
        toolbar.getMenu().performIdentifierAction(R.id.close_item, 0);
        assertEquals("5", web.answerTo(closed, 5_000).getJSONObject("data").getString("code"));
        assertEquals(false, activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

        String back = open();
        WebSide.navigate(web.overlay(), "https://pi.example/page2");
        // The first back press stays inside the overlay's history and gives no answer. The second,
        // with nothing left to go back to, answers code 5.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(web.answerTo(back, 200));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("5", web.answerTo(back, 5_000).getJSONObject("data").getString("code"));
    }

    @Test
    public void rejectsMissingParameters() throws Exception {
        // With the four shared keys present, only headers and responseUrl are reported missing; an
        // empty parameterNames array is accepted.
        JSONObject answer = web.call("PensionsInfoWebViewSso", "openWebView", new JSONObject()
            .put("openUrl", "https://x.example").put("targetBaseUrl", "https://y.example")
            .put("parameterNames", new JSONArray()).put("title", "t"));
        assertEquals("Missing one or more mandatory call parameters: [ [headers][responseUrl] ]",
            answer.getJSONObject("error").getString("message"));
    }
}
