/*
 * Loads banner and full-screen ads from a TagServer that serves PAGE, and checks the events the
 * collector reports and the activities the SDK starts. Before each test the collector is
 * initialized, an activity is set up, and a session binding is awaited. Robolectric's WebView runs
 * no page, so playPage does what the ad's engine would. It waits for the SDK's page load, pushes
 * the HTML through the SASIA_MRAID interface, finishes the page and sends MRAID "loaded". Later
 * MRAID commands go through AdsExample.mraid, and each activity the SDK starts is built from its
 * intent by started.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import static com.ralnoro.mkt.mobile.sdk.SASCollectorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.ralnoro.ia.android.sdk.InterstitialActivity;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.ia.android.sdk.MRAIDWebView;
import com.ralnoro.mkt.mobile.sdk.SASCollector;

import dk.solnetra.drb.plain.RecordingWebView;
import dk.solnetra.drb.plain.WebSide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.TagServer;

/** The collector's ad views with ads from the stand-in server; the tests play each ad's page. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The data element's data-creativeid, data-taskid and data-recgroup values are expected back
     * in spot_change as creative_id, task_id and rec_group.
     */
    static final String PAGE = "<html><head><script src=\"mraid.js\"></script></head><body>"
        + "<data data-creativeid=\"C7\" data-taskid=\"T7\" data-recgroup=\"R7\"></data>"
        + "<a href=\"https://bank.example/offer\">Offer</a></body></html>";
    private final SASCollector collector = SASCollector.getInstance();
    private TagServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // A fresh temporary directory is made per test. The file names banner and fullscreen match
        // the spot names the tests load.
        Path ads = Files.createTempDirectory("ads");
        Files.write(ads.resolve("banner.html"), PAGE.getBytes(StandardCharsets.UTF_8));
        Files.write(ads.resolve("fullscreen.html"), PAGE.getBytes(StandardCharsets.UTF_8));
        // The ads directory goes to the server, and twoPartExpandShowsItsSecondPart fetches
        // fullscreen.html under server.url() + "/ads/".
        server = new TagServer(0, null, ads, null, 30, 240);
        Device.setUp(RuntimeEnvironment.getApplication());
        collector.setTagServer(server.url());
        collector.setTenantID("tenant1");
        collector.setApplicationID("bank-app");
        collector.initialize(RuntimeEnvironment.getApplication());
        // The ads are built in this activity, and its started intents are the ones the tests read.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests begin only once the collector has a session binding.
        await("session", () -> collector.getSessionBindingParameter() != null);
    }

    @After
    public void stop() throws Exception {
        collector.shutdown();
        server.stop();
        ReflectionHelpers.setStaticField(SASCollector.class, "instance", null);
    }

    private List<JsonObject> events(String type) {
        // Returns all events of one type in server order, or an empty list when there are none.
        return server.events().stream().filter(e -> e.get("eventType").getAsString().equals(type)).collect(Collectors.toList());
    }

    /** The web engine shows the ad's page: mraid.js pushes the page and says loaded. */
    static void playPage(WebView page, String html) throws Exception {
        playPage(page, html, null);
    }

    /** As above, for a page loaded after the one shown before (previous). */
    static void playPage(WebView page, String html, Object previous) throws Exception {
        // The shadow keeps only the last loadDataWithBaseURL call. Comparing that record to
        // previous by reference detects a new load even when the same HTML loads again, and a null
        // previous accepts the first load.
        await("ad fetched", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
            && shadowOf(page).getLastLoadDataWithBaseURL() != previous);
        // The content goes through the JavaScript interface before onPageFinished, and "loaded"
        // comes last.
        WebSide.callInterface(page, "SASIA_MRAID", "receiveInnerHTML", html);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        AdsExample.mraid(page, "loaded");
    }

    private SASCollectorAd banner() throws Exception {
        SASCollectorAd ad = new SASCollectorAd(activity);
        activity.setContentView(ad);
        // Wrapping Map.of in a HashMap gives the SDK a mutable map, since Map.of alone throws on
        // any write.
        ad.load("banner", new HashMap<>(Map.of("segment", "gold")));
        // Waits until the ad holds a web view and the SDK has loaded a page into it, because only
        // then can the page be played.
        await("spot_change", () -> AdsExample.find(ad) != null && shadowOf(AdsExample.find(ad)).getLastLoadDataWithBaseURL() != null);
        playPage(AdsExample.find(ad), PAGE);
        // Returns once spot_change is on the server, so callers can check it directly.
        await("spot_change", () -> !events("spot_change").isEmpty());
        return ad;
    }

    @Test
    public void bannerLoadsFromItsSpotAndReportsItsIds() throws Exception {
        SASCollectorAd ad = banner();

        // One load sends exactly one spot request.
        assertEquals(1, events("spot_requested").size());
        JsonObject change = events("spot_change").get(0).getAsJsonObject("eventAttributes");
        assertEquals("C7", change.get("creative_id").getAsString());
        assertEquals("T7", change.get("task_id").getAsString());
        assertEquals("R7", change.get("rec_group").getAsString());
        assertTrue(ad.isLoaded());
    }

    @Test
    public void aClickOpensTheInAppBrowserAndItsCloseIsReported() throws Exception {
        SASCollectorAd ad = banner();
        // An MRAID open with a URL makes the SDK start its in-app browser.
        AdsExample.mraid(AdsExample.find(ad), "open", "https://bank.example/offer");
        await("browser started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialWebActivity.class.getName(), browser.getComponent().getClassName());

        ActivityController<InterstitialWebActivity> page = Robolectric.buildActivity(InterstitialWebActivity.class, browser).setup();
        // The click is reported only once the browser is closed and destroyed, with the opened URL
        // as uri.
        page.pause().stop().destroy();
        await("spot_clicked", () -> !events("spot_clicked").isEmpty());
        assertEquals("https://bank.example/offer", events("spot_clicked").get(0).getAsJsonObject("eventAttributes").get("uri").getAsString());
    }

    @Test
    public void aMissingSpotFailsOnce() throws Exception {
        SASCollectorAd ad = new SASCollectorAd(activity);
        // No file named nothing-here exists in the ads directory.
        ad.load("nothing-here", new HashMap<>());
        await("spot_failed", () -> !events("spot_failed").isEmpty());
        // Waits after the first spot_failed so that a repeated failure would have time to arrive
        // and make the count 2.
        Thread.sleep(500);
        assertEquals(1, events("spot_failed").size());
    }

    /** The activity the SDK started (InterstitialActivity or the in-app browser), built as the system would. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) throws Exception {
        // peek waits without consuming, and get then removes the intent so the next call sees the
        // following start. The class name is checked before the activity is built with that
        // intent.
        await(type.getSimpleName() + " started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void interstitialShowsFullScreenClosesAndShowsAgain() throws Exception {
        SASCollectorInterstitialAd ad = new SASCollectorInterstitialAd(activity);
        Map<String, String> params = new HashMap<>(Map.of("segment", "gold"));
        ad.load("fullscreen", params);
        // The ad's private webView field holds the view the SDK loads into, and the page played is
        // the WebView found inside it.
        WebView page = AdsExample.find(ReflectionHelpers.<View>getField(ad, "webView"));
        playPage(page, PAGE);
        await("loaded", ad::isLoaded);
        // Loading leaves the caller's parameter map unchanged.
        assertEquals("gold", params.get("segment"));

        ad.show();
        ActivityController<InterstitialActivity> shown = started(InterstitialActivity.class);
        // The shown activity's window contains the ad's web view.
        assertNotNull(AdsExample.find(shown.get().getWindow().getDecorView()));
        await("spot_viewable", () -> !events("spot_viewable").isEmpty());
        // A close from the page finishes the interstitial, and spot_closed arrives after destroy.
        AdsExample.mraid(page, "close");
        await("closed", () -> shown.get().isFinishing());
        shown.pause().stop().destroy();
        await("spot_closed", () -> !events("spot_closed").isEmpty());

        // The record of the first load is kept so playPage waits for the reload instead of
        // accepting the old one.
        Object first = shadowOf(page).getLastLoadDataWithBaseURL();
        // The same ad object and map are reused for a second load and show.
        ad.load("fullscreen", params);
        playPage(page, PAGE, first);
        await("loaded again", ad::isLoaded);
        ad.show();
        ActivityController<InterstitialActivity> again = started(InterstitialActivity.class);
        assertNotNull(AdsExample.find(again.get().getWindow().getDecorView()));
    }

    @Test
    public void aPreloadedAdShowsFromTheActivityGiven() throws Exception {
        SASCollectorInterstitialAd ad = new SASCollectorInterstitialAd(activity);
        ad.load("fullscreen", new HashMap<>());
        MRAIDWebView view = ReflectionHelpers.getField(ad, "webView");
        playPage(AdsExample.find(view), PAGE);
        await("loaded", ad::isLoaded);

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // The ad is shown from a different activity than the one it was built in.
        view.showInterstitially(other, ad);
        started(InterstitialActivity.class);
        // The view's state keeps the shown interstitial in a weak reference, whose context must be
        // the activity passed above.
        WeakReference<?> shown = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "state"), "interstitialRef");
        assertSame(other, ReflectionHelpers.getField(shown.get(), "context"));
    }

    @Test
    public void aFailedImageInTheAdsPageLeavesItLoaded() throws Exception {
        SASCollectorAd ad = new SASCollectorAd(activity);
        activity.setContentView(ad);
        ad.load("banner", new HashMap<>());
        await("fetched", () -> AdsExample.find(ad) != null && shadowOf(AdsExample.find(ad)).getLastLoadDataWithBaseURL() != null);
        WebView page = AdsExample.find(ad);
        // A request for an image rather than the main frame. Every method is implemented because
        // WebResourceRequest is an interface.
        WebResourceRequest image = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://cdn.example/pixel.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceError notFound = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            @Override public CharSequence getDescription() { return "not found"; }
        };
        // The error is reported before the page plays. A failed sub-resource must neither stop the
        // ad loading nor send spot_failed.
        shadowOf(page).getWebViewClient().onReceivedError(page, image, notFound);
        playPage(page, PAGE);

        await("loaded", ad::isLoaded);
        assertTrue(events("spot_failed").isEmpty());
    }

    private static String scripts(WebView page) {
        // The RecordingWebView shadow keeps the scripts the SDK evaluated, and their list's string
        // form is searched for MRAID replies.
        return ((RecordingWebView) Shadow.extract(page)).getScripts().toString();
    }

    @Test
    public void mraidCommandsFromTheAdsPage() throws Exception {
        SASCollectorAd ad = banner();
        WebView page = AdsExample.find(ad);

        AdsExample.mraid(page, "storePicture", "https://bank.example/p.png");
        AdsExample.mraid(page, "setResizeProperties", "0", "0", "10", "10", "top-right", "false");
        AdsExample.mraid(page, "playVideo", "https://bank.example/v.mp4");
        // Waits for the playVideo intent, the last of the three commands. The error checks that
        // follow expect the two earlier commands to be answered by then.
        await("commands done", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // storePicture is refused with an MRAID error naming the command.
        assertTrue(scripts(page), scripts(page).contains("error('storePicture','Picture storage feature is disabled.')"));
        // These resize properties are answered with an error, and only its start is checked.
        assertTrue(scripts(page), scripts(page).contains("error('setResizeProperties'"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // playVideo opens the video URL with ACTION_VIEW.
        assertEquals("https://bank.example/v.mp4", video.getDataString());

        // Orientation is set before expand, so the expanded activity asks for sensor landscape for
        // "landscape".
        AdsExample.mraid(page, "setOrientationProperties", "false", "landscape");
        AdsExample.mraid(page, "expand");
        ActivityController<InterstitialActivity> expanded = started(InterstitialActivity.class);
        // An expand without a URL moves the same web view into the InterstitialActivity.
        assertEquals(page, AdsExample.find(expanded.get().getWindow().getDecorView()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, expanded.get().getRequestedOrientation());
        AdsExample.mraid(page, "useCustomClose", "true");
        // close still finishes the expanded activity after useCustomClose was set.
        AdsExample.mraid(page, "close");
        await("expand closed", () -> expanded.get().isFinishing());
        expanded.pause().stop().destroy();
        // After close the page is back in the banner, and the last setState('default') comes after
        // the first setState('expanded').
        assertEquals(page, AdsExample.find(ad));
        assertTrue(scripts(page), scripts(page).lastIndexOf("setState('default')") > scripts(page).indexOf("setState('expanded')"));
    }

    @Test
    public void twoPartExpandShowsItsSecondPart() throws Exception {
        SASCollectorAd ad = banner();
        // An expand with a URL loads that page into a second web view, which the view's state
        // keeps as childView.
        AdsExample.mraid(AdsExample.find(ad), "expand", server.url() + "/ads/fullscreen.html");
        Object expansion = ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "webView"), "state");
        WebView second = AdsExample.find(ReflectionHelpers.<View>getField(expansion, "childView"));
        // The second page must be played like the first before it is shown.
        playPage(second, PAGE);

        ActivityController<InterstitialActivity> shown = started(InterstitialActivity.class);
        assertEquals(second, AdsExample.find(shown.get().getWindow().getDecorView()));
        // The second view was loaded with a base URL on the server.
        assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().baseUrl.startsWith(server.url()));
    }

    @Test
    public void inAppBrowserGoesBackForwardReloadsAndCloses() throws Exception {
        SASCollectorAd ad = banner();
        AdsExample.mraid(AdsExample.find(ad), "open", "https://bank.example/offer");
        ActivityController<InterstitialWebActivity> browser = started(InterstitialWebActivity.class);
        WebView web = AdsExample.find(browser.get().getWindow().getDecorView());
        // Two history entries give back and forward somewhere to go.
        shadowOf(web).pushEntryToHistory("https://bank.example/offer");
        shadowOf(web).pushEntryToHistory("https://bank.example/offer/terms");

        ReflectionHelpers.<View>getField(browser.get(), "backButton").performClick();
        ReflectionHelpers.<View>getField(browser.get(), "forwardButton").performClick();
        ReflectionHelpers.<View>getField(browser.get(), "refreshButton").performClick();
        // Each button click reaches the web view exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        ReflectionHelpers.<View>getField(browser.get(), "closeButton").performClick();
        // Close finishes the browser, and destroying it then brings spot_clicked.
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
        await("spot_clicked", () -> !events("spot_clicked").isEmpty());
    }
}
