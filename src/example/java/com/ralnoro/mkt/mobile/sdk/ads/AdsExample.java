package com.ralnoro.mkt.mobile.sdk.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnoro.ia.android.sdk.InterstitialActivity;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.mkt.mobile.sdk.SASCollector;

import dk.solnetra.drb.plain.WebSide;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.TagServer;

/**
 * A host app showing a banner (SASCollectorAd) and an interstitial (SASCollectorInterstitialAd) in an
 * activity, with ads from the stand-in server (its ads folder: -Dtag.ads, default
 * src/example/resources/ads; spots -Dbanner=NAME and -Dinterstitial=NAME, the file names without
 * .html). Under Robolectric no page runs JavaScript, so this example plays each ad's page as the web
 * engine and mraid.js would: it pushes the page, says loaded, and sends the MRAID calls a user's taps
 * would (open on the banner, close on the interstitial).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        settle(1500);

        String bannerSpot = System.getProperty("banner", "banner");
        SASCollectorAd banner = new SASCollectorAd(activity);
        activity.setContentView(banner);
        banner.load(bannerSpot, new HashMap<>(Map.of("segment", "gold")));
        WebView bannerPage = page(banner, bannerSpot);
        System.out.println("banner loaded: " + banner.isLoaded());
        mraid(bannerPage, "open", "https://bank.example/savings");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        System.out.println("click opened " + (browser == null ? "nothing" : browser.getComponent().getShortClassName()));
        if (browser != null) {
            Robolectric.buildActivity(InterstitialWebActivity.class, browser).setup().pause().stop().destroy();
        }
        settle(1500);

        String interstitialSpot = System.getProperty("interstitial", "welcome");
        SASCollectorInterstitialAd interstitial = new SASCollectorInterstitialAd(activity);
        interstitial.load(interstitialSpot, new HashMap<>());
        WebView interstitialPage = page(ReflectionHelpers.getField(interstitial, "webView"), interstitialSpot);
        System.out.println("interstitial loaded: " + interstitial.isLoaded());
        interstitial.show();
        settle(500);
        Intent full = shadowOf(activity).getNextStartedActivity();
        if (full != null) {
            ActivityController<InterstitialActivity> shown = Robolectric.buildActivity(InterstitialActivity.class, full).setup();
            System.out.println("interstitial shown full screen: " + (find(shown.get().getWindow().getDecorView()) == interstitialPage));
            mraid(interstitialPage, "close");
            System.out.println("interstitial closed: " + shown.get().isFinishing());
            shown.pause().stop().destroy();
        }
        settle(1500);
        collector.shutdown();
        server.stop();
    }

    /** Plays the web engine and mraid.js for the ad page of spot once its HTML has arrived. */
    private static WebView page(View ad, String spot) throws Exception {
        WebView page = null;
        for (int i = 0; i < 250 && (page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null); i++) {
            settle(40);
            page = find(ad);
        }
        if (page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null) {
            throw new IllegalStateException("no ad for spot " + spot);
        }
        String html = new String(Files.readAllBytes(Paths.get(System.getProperty("tag.ads"), spot + ".html")), StandardCharsets.UTF_8);
        WebSide.callInterface(page, "SASIA_MRAID", "receiveInnerHTML", html);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        mraid(page, "loaded");
        return page;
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
