/*
 * Tests the GenericWebView plugin. openWebView opens an overlay web view and is answered when the
 * overlay reaches a URL under targetBaseUrl, with the named query parameters from that URL. open()
 * posts the call and waits for the overlay; WebSide.navigate then moves the overlay from page to
 * page. Further tests cover terminateValues, links handed to other apps, back presses, the toolbar
 * close item and missing parameters.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class GenericWebViewTest {
    private MainActivity activity;
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebSide(activity.getBridge());
    }

    /**
     * Posts openWebView with four required options plus any extra keys, which overwrite a default
     * of the same name. It then checks for the overlay every 20 ms, up to 100 times. The call id
     * is returned even if no overlay ever appears.
     */
    private String open(JSONObject extra) throws Exception {
        JSONObject options = new JSONObject().put("openUrl", "https://login.example/start")
            .put("targetBaseUrl", "https://app.example/done").put("parameterNames", new JSONArray().put("code"))
            .put("title", "Log in");
        // A null extra gives an empty iterator, so nothing is copied.
        for (java.util.Iterator<String> keys = extra == null ? java.util.Collections.emptyIterator() : extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            options.put(key, extra.get(key));
        }
        String id = web.post("GenericWebView", "openWebView", options);
        for (int i = 0; i < 100 && web.overlay() == null; i++) {
            Thread.sleep(20);
        }
        return id;
    }

    @Test
    public void reachingTheTargetUrlAnswersWithItsParameters() throws Exception {
        // The listener is registered before the overlay opens so the genericWebViewDone event
        // cannot be missed.
        String done = web.listen("GenericWebView", "genericWebViewDone");
        String call = open(null);
        WebView overlay = web.overlay();
        // The step2 page is not under targetBaseUrl and must not answer. Only the done URL ends
        // the flow, and its code query value becomes data.code.
        WebSide.navigate(overlay, "https://login.example/step2");
        WebSide.navigate(overlay, "https://app.example/done?code=abc");

        assertEquals("abc", web.answerTo(call, 5_000).getJSONObject("data").getString("code"));
        // Exactly one done event fires, and the overlay is gone once the flow ends.
        assertEquals(1, web.answersTo(done).size());
        assertNull(web.overlay());
    }

    @Test
    public void terminateValuesDecideWhichTargetUrlEndsTheFlow() throws Exception {
        // With terminateValues ["ok"], a target URL with code=pending does not end the flow; only
        // code=ok does.
        String call = open(new JSONObject().put("terminateValues", new JSONArray().put("ok")));
        WebView overlay = web.overlay();
        WebSide.navigate(overlay, "https://app.example/done?code=pending");
        assertNull(web.answerTo(call, 200));

        WebSide.navigate(overlay, "https://app.example/done?code=ok");
        assertEquals("ok", web.answerTo(call, 5_000).getJSONObject("data").getString("code"));
    }

    @Test
    public void linksForOtherAppsLeaveTheWebView() throws Exception {
        // openUrlsInNewView lists a URL prefix whose pages must be opened outside the overlay.
        open(new JSONObject().put("openUrlsInNewView", new JSONArray().put("https://external.example")));
        WebView overlay = web.overlay();
        // Six navigations: tel, mailto, a PDF link, a URL under the listed prefix, and two intent
        // URLs, one with a browser fallback and one without.
        WebSide.navigate(overlay, "tel:+4512345678");
        WebSide.navigate(overlay, "mailto:help@bank.example");
        WebSide.navigate(overlay, "https://bank.example/terms.pdf");
        WebSide.navigate(overlay, "https://external.example/page");
        WebSide.navigate(overlay, "intent://scan#Intent;scheme=app;package=dk.none;S.browser_fallback_url=https%3A%2F%2Ffallback.example;end");
        WebSide.navigate(overlay, "intent://scan#Intent;scheme=app;package=dk.none;end");

        // newest first
        assertEquals("https://external.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://bank.example/terms.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Only four activities were started, so neither intent URL started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The intent URL that carries S.browser_fallback_url loads its percent-decoded fallback
        // inside the overlay instead.
        assertEquals("https://fallback.example", shadowOf(overlay).getLastLoadedUrl());
        // Pages loaded from file URLs must not be allowed to read other files or other origins in
        // the overlay.
        assertFalse(overlay.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(overlay.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void backGoesBackThenCloses() throws Exception {
        String call = open(null);
        WebView overlay = web.overlay();
        WebSide.navigate(overlay, "https://login.example/step2");

        // The first back press goes back in the overlay's own history, so the overlay stays open
        // and the call stays unanswered.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(web.overlay());
        assertNull(web.answerTo(call, 200));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The second back press, with no history left, closes the overlay and answers the call
        // with success.
        assertEquals(true, web.answerTo(call, 5_000).getBoolean("success"));
        assertNull(web.overlay());
    }

    @Test
    public void closeItemClosesAndLeavesBackToTheApp() throws Exception {
        String call = open(null);
        // The web view sits two levels below the layout that holds the toolbar.
        View layout = (View) web.overlay().getParent().getParent();
        androidx.appcompat.widget.Toolbar toolbar = layout.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.close_item, 0);

        assertEquals(true, web.answerTo(call, 5_000).getBoolean("success"));
        // After closing, no back callback stays enabled, so later back presses reach the app
        // again.
        assertEquals(false, activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void rejectsMissingParameters() throws Exception {
        // All three missing mandatory keys are named in one message, in this order.
        JSONObject answer = web.call("GenericWebView", "openWebView", new JSONObject().put("openUrl", "https://x.example"));
        assertEquals("Missing one or more mandatory call parameters: [ [targetBaseUrl][parameterNames][title] ]",
            answer.getJSONObject("error").getString("message"));
    }
}
