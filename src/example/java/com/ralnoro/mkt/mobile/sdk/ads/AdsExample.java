package com.ralnoro.mkt.mobile.sdk.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.InterstitialActivity;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.mkt.mobile.sdk.SASCollector;

import dk.solnetra.drb.plain.RecordingWebView;
import dk.solnetra.drb.plain.WebSide;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * A host app showing a banner (SASCollectorAd) and an interstitial (SASCollectorInterstitialAd) in an
 * activity, with ads from the stand-in server (its ads folder: -Dtag.ads, default
 * src/example/resources/ads; spots -Dbanner=NAME and -Dinterstitial=NAME, the file names without
 * .html). Under Robolectric no page runs JavaScript, so this example plays each ad's page as the web
 * engine and mraid.js would: it pushes the page the SDK loaded, says loaded, and sends what a user's
 * taps would: a click on the banner's link (its first mraid.open or href), then the MRAID commands of
 * -Dmraid=FILE on the banner's page (one mraid:// URL a line, arguments encoded twice as mraid.js
 * does), then close on the interstitial. It prints each of the ads' delegate calls and, after each
 * command, the page's state, where it sits, the errors it was sent and the activities started.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {
    private static final Pattern LINK = Pattern.compile("mraid\\.open\\(\\s*['\"]([^'\"]+)['\"]|href=['\"]([^'\"#][^'\"]*)['\"]");
    private final List<ActivityController<InterstitialActivity>> shown = new ArrayList<>();
    private Activity activity;

    /** The host's delegate for one ad: prints every call, vetoes nothing. */
    static class Host extends AdDelegate {
        private final String name;
        boolean failed;

        Host(String name) {
            this.name = name;
        }

        private boolean say(String call) {
            System.out.println(name + " delegate: " + call);
            return true;
        }

        @Override public void onLoaded(AbstractAd ad) { say("onLoaded"); }
        @Override public void onDefaultLoaded(AbstractAd ad) { say("onDefaultLoaded"); }
        @Override public void onClosed(AbstractAd ad) { say("onClosed"); }
        @Override public void onActionFinished(AbstractAd ad) { say("onActionFinished"); }
        @Override public void onExpandFinished(AbstractAd ad) { say("onExpandFinished"); }
        @Override public void onResizeFinished(AbstractAd ad) { say("onResizeFinished"); }
        @Override public boolean willBeginAction(AbstractAd ad, String url) { return say("willBeginAction " + url); }
        @Override public boolean willClose(AbstractAd ad) { return say("willClose"); }
        @Override public boolean willExpand(AbstractAd ad, String url) { return say("willExpand " + url); }
        @Override public boolean willResize(AbstractAd ad, Rect rect) { return say("willResize " + rect.toShortString()); }

        @Override
        public void onLoadFailed(AbstractAd ad, int errorCode, String description, String detail) {
            failed = say("onLoadFailed " + errorCode + " " + description + (detail == null ? "" : " " + detail));
        }
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("tag.ads") == null) {
            System.setProperty("tag.ads", "src/example/resources/ads");
        }
        TagServer server = TagServer.fromSettings();
        Device.setUp(RuntimeEnvironment.getApplication());
        SASCollector collector = SASCollector.getInstance();
        collector.setTagServer(server.url());
        collector.setTenantID("tenant1");
        collector.setApplicationID("host-app");
        collector.initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        settle(1500);

        SASCollectorAd banner = new SASCollectorAd(activity);
        Host bannerHost = new Host("banner");
        banner.setDelegate(bannerHost);
        activity.setContentView(banner);
        banner.load(System.getProperty("banner", "banner"), new HashMap<>(Map.of("segment", "gold")));
        WebView bannerPage = page(banner, bannerHost);
        System.out.println("banner loaded: " + banner.isLoaded());
        if (bannerPage != null) {
            click(bannerPage);
            if (System.getProperty("mraid") != null) {
                for (String command : Files.readAllLines(Paths.get(System.getProperty("mraid")))) {
                    if (!command.trim().isEmpty()) {
                        play(banner, bannerPage, command.trim());
                    }
                }
            }
        }

        SASCollectorInterstitialAd interstitial = new SASCollectorInterstitialAd(activity);
        Host interstitialHost = new Host("interstitial");
        interstitial.setDelegate(interstitialHost);
        interstitial.load(System.getProperty("interstitial", "welcome"), new HashMap<>());
        WebView interstitialPage = page(ReflectionHelpers.getField(interstitial, "webView"), interstitialHost);
        System.out.println("interstitial loaded: " + interstitial.isLoaded());
        if (interstitialPage != null) {
            interstitial.show();
            settle(500);
            Intent full = shadowOf(activity).getNextStartedActivity();
            if (full != null) {
                ActivityController<InterstitialActivity> shownFull = Robolectric.buildActivity(InterstitialActivity.class, full).setup();
                System.out.println("interstitial shown full screen: " + (find(shownFull.get().getWindow().getDecorView()) == interstitialPage));
                mraid(interstitialPage, "close");
                System.out.println("interstitial closed: " + shownFull.get().isFinishing());
                shownFull.pause().stop().destroy();
            }
        }
        settle(1500);
        collector.shutdown();
        server.stop();
    }

    /**
     * Plays the web engine and mraid.js for the ad page in ad once the SDK has loaded its HTML;
     * null when the load fails (the delegate has printed why) or nothing comes.
     */
    private static WebView page(View ad, Host host) throws Exception {
        WebView page = null;
        for (int i = 0; i < 250 && !host.failed && (page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null); i++) {
            settle(40);
            page = find(ad);
        }
        if (page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null) {
            System.out.println(host.name + ": no ad page");
            return null;
        }
        WebSide.callInterface(page, "SASIA_MRAID", "receiveInnerHTML", shadowOf(page).getLastLoadDataWithBaseURL().data);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        mraid(page, "loaded");
        return page;
    }

    /** A tap on the page's first link (mraid.open or a plain link); the user closes the browser it opens. */
    private void click(WebView page) throws Exception {
        Matcher link = LINK.matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        if (!link.find()) {
            System.out.println("no link on the banner's page");
            return;
        }
        System.out.println("click on " + (link.group(1) != null ? link.group(1) : link.group(2)));
        if (link.group(1) != null) {
            mraid(page, "open", link.group(1));
        } else {
            WebSide.navigate(page, link.group(2));
            settle(300);
        }
        started();
        settle(1500);
    }

    /** The page sends one mraid:// command; then what the SDK did. */
    private void play(SASCollectorAd banner, WebView page, String command) throws Exception {
        System.out.println("mraid: " + command);
        int seen = scripts(page).size();
        WebSide.navigate(page, command);
        for (int i = 0; i < 150 && !scripts(page).subList(seen, scripts(page).size()).toString().contains("sdkExecutionDone"); i++) {
            settle(20);
        }
        settle(300);
        started();
        Object state = ReflectionHelpers.getField(ReflectionHelpers.getField(banner, "webView"), "state");
        WebView second = null;
        if (state.getClass().getSimpleName().equals("MRAIDTwoPartExpandedParent")) {
            second = find(ReflectionHelpers.<View>getField(state, "childView"));
            if (second != null && scripts(second).isEmpty()) {
                page(second, new Host("second part"));
                started();
            }
        }
        for (ActivityController<InterstitialActivity> controller : new ArrayList<>(shown)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                shown.remove(controller);
            }
        }
        settle(300);
        for (String script : scripts(page).subList(seen, scripts(page).size())) {
            if (script.contains("mraidBridge.error(")) {
                System.out.println("page got " + script.substring(script.indexOf("error(")));
            }
        }
        System.out.println("state " + ReflectionHelpers.callInstanceMethod(state, "mraidStateValue") + ", page " + where(page, banner)
            + (second == null ? "" : ", second part " + where(second, banner)));
    }

    /** Activities the SDK started: an InterstitialActivity is shown; the user closes the in-app browser. */
    private void started() {
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            String name = started.getComponent() == null ? started.getAction() + " " + started.getDataString()
                : started.getComponent().getShortClassName();
            System.out.println("started " + name);
            if (started.getComponent() != null && started.getComponent().getClassName().equals(InterstitialActivity.class.getName())) {
                shown.add(Robolectric.buildActivity(InterstitialActivity.class, started).setup());
            } else if (started.getComponent() != null && started.getComponent().getClassName().equals(InterstitialWebActivity.class.getName())) {
                Robolectric.buildActivity(InterstitialWebActivity.class, started).setup().pause().stop().destroy();
                System.out.println("in-app browser closed by the user");
            }
        }
    }

    /** Where a page sits: in the banner, in InterstitialActivity, over the activity, or nowhere; and its size in pixels. */
    private String where(WebView page, View banner) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        String place = page.getParent() == null ? "nowhere" : find(banner) == page ? "in the banner" : "over the activity";
        for (ActivityController<InterstitialActivity> controller : shown) {
            if (page.getRootView() == controller.get().getWindow().getDecorView()) {
                place = "in InterstitialActivity";
            }
        }
        // Robolectric's WebView measures nothing: the size is that of the view it fills
        View frame = (View) page.getParent();
        return frame == null ? place : place + " " + frame.getWidth() + "x" + frame.getHeight();
    }

    private static List<String> scripts(WebView page) {
        return ((RecordingWebView) Shadow.extract(page)).getScripts();
    }

    /** The ad's page sends an MRAID command, its arguments encoded twice as mraid.js does. */
    static void mraid(WebView page, String command, String... args) throws Exception {
        StringBuilder url = new StringBuilder("mraid://").append(command);
        for (String arg : args) {
            url.append('/').append(Uri.encode(Uri.encode(arg)));
        }
        WebSide.navigate(page, url.toString());
        settle(300);
    }

    /** The ad page's WebView inside view, or null. */
    static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void settle(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
