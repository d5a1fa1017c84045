package com.ralnoro.mkt.mobile.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.Geofence;
import com.ralnoro.mkt.mobile.sdk.iam.LargeIAMRootView;
import com.ralnoro.mkt.mobile.sdk.iam.NonFragmentWrapper;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.iam.SmallIAMRootView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Device;
import standin.PlayServices;
import standin.TagServer;

/**
 * A host app using the collector SDK's public calls, against the stand-in tag server (started here
 * on 127.0.0.1, see TagServer.fromSettings; its files, such as message graphics, come from
 * src/example/resources/files unless tag.files says otherwise). The server prints what arrives
 * ("TAG ..." lines).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorExample {
    /**
     * One instance serves every step, so tenant, identity and delegates set early still hold when
     * later steps run.
     */
    private final SASCollector collector = SASCollector.getInstance();

    @Test
    public void run() throws Exception {
        // Defaults apply only when the property is absent, so a command-line -Dtag.files wins;
        // both must be set before TagServer.fromSettings is called.
        if (System.getProperty("tag.files") == null) {
            System.setProperty("tag.files", "src/example/resources/files");
        }
        if (System.getProperty("tag.fences") == null) {
            System.setProperty("tag.fences", "src/example/resources/fences.json");
        }
        TagServer server = TagServer.fromSettings();
        Device.setUp(RuntimeEnvironment.getApplication());

        // Configure and start; the host's activity coming to the front sends focus.
        collector.setTagServer(server.url());
        collector.setTenantID("tenant1");
        collector.setApplicationID("host-app");
        collector.setApplicationVersion("2.0");
        collector.setEventCallback(event -> System.out.println("delivered " + event));
        collector.initialize(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so the collector sees a
        // foreground activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        settle(1500);

        // Events and pages.
        collector.newPage("home");
        collector.addAppEvent("button_tap", Map.of("button", "pay"));
        SASCollectorEvent basket = new SASCollectorEvent("checkout");
        basket.addCartItem(Map.of("sku", "A-1", "qty", "2"));
        // The checkout event carries its cart item; both events go in one call.
        collector.addAppEvents(Arrays.asList(basket, new SASCollectorEvent("receipt_shown")));

        // Identity, the web session binding and the push token.
        collector.identity("customer-7", SASCollector.IDENTITY_TYPE_CUSTOMER_ID,
            ok -> System.out.println("identity attached: " + ok));
        collector.identityWithType(SASCollector.IDENTITY_TYPE_EMAIL, "user@bank.example");
        collector.registerForMobileMessages("push-token-1");
        settle(1500);
        System.out.println("device " + collector.getDeviceID() + " of " + collector.getTenantID() + "/"
            + collector.getApplicationID() + " " + collector.getApplicationVersion() + " at " + collector.getTagServer());
        System.out.println("session binding " + collector.getSessionBindingParameter());
        System.out.println("web page " + collector.getDecoratedWebSessionURL("https://bank.example/offers?x=1"));

        // Leaving the app, detaching and a new device id.
        activity.pause().stop();
        collector.detachIdentity(ok -> System.out.println("identity detached: " + ok));
        settle(1500);
        // Runs after the detach has settled; the printed id can be compared with the one printed
        // above.
        collector.resetDeviceID();
        System.out.println("new device " + collector.getDeviceID());

        // Mobile messages (-Dpush=FILE, -Dinapp=FILE: the "MobileMessage" JSON). With no activity in
        // front a push becomes a notification; over an activity an in-app message shows.
        collector.setMobileMessagingDelegate2(new SASMobileMessagingDelegate2() {
            @Override
            public void action(String link, SASMobileMessageType type) {
                System.out.println("delegate: action " + link + " " + type);
            }

            @Override
            public void dismissed() {
                System.out.println("delegate: dismissed");
            }

            @Override
            public Intent getNotificationIntent(String link) {
                return null;
            }
        });
        // The file's whole text is the value of the single "MobileMessage" entry.
        collector.handleMobileMessage(Map.of("MobileMessage", read(System.getProperty("push", "src/example/resources/push.json"))));
        settle(1500);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The Robolectric shadow lists every notification posted so far, read back through its
        // title, text and template extras.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + n.extras.getString(Notification.EXTRA_TEMPLATE) + ")");
        }
        // Bringing the activity back to the front makes the next message show in-app instead of as
        // a notification.
        activity.start().resume();
        collector.handleMobileMessage(Map.of("MobileMessage", read(System.getProperty("inapp", "src/example/resources/inapp.json"))));
        settle(1500);
        // The wrapper is found by its tag in the decor view; null means no in-app message was
        // attached.
        View message = activity.get().getWindow().getDecorView().findViewWithTag(NonFragmentWrapper.TAG_NON_FRAGMENT_WRAPPER);
        System.out.println("in-app message shown: " + (message != null));
        if (message != null) {
            // Prefers the first button of the large layout and falls back to the small layout's
            // close button.
            View first = message.findViewWithTag(LargeIAMRootView.TAG_BUTTON[0]);
            (first != null ? first : message.findViewWithTag(SmallIAMRootView.TAG_CLOSE_BTN)).performClick();
            settle(1500);
        }

        // Location (-Dfix=LAT,LON, default near branch-a; -Dbeacon=UUID, an iBeacon in range): the
        // fences near the fix are registered; the device enters and leaves each, with the beacon in
        // range; then monitoring is switched off.
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before monitoring starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        collector.setGeofenceCallback(new SASCollector.GeofenceCallback() {
            @Override
            public void beaconDiscovered(String uuid, short major, short minor) {
                System.out.println("geofence callback: beacon " + uuid + " " + major + "/" + minor);
            }

            @Override
            public void geofenceEntered(String region) {
                System.out.println("geofence callback: entered " + region);
            }

            @Override
            public void geofenceExited(String region) {
                System.out.println("geofence callback: exited " + region);
            }
        });
        // With no -Dfix the default splits into latitude 55.6761 and longitude 12.5683.
        String[] fix = System.getProperty("fix", "55.6761,12.5683").split(",");
        Location where = new Location("fused");
        where.setLatitude(Double.parseDouble(fix[0]));
        where.setLongitude(Double.parseDouble(fix[1]));
        // The fix and a beacon with major 1 and minor 1 are put in place before monitoring starts.
        Device.location(app, where.getLatitude(), where.getLongitude());
        Device.beacon(app, System.getProperty("beacon", "F7826DA6-4FA2-4E98-8024-BC5B71E0893E"), 1, 1);
        collector.startMonitoringLocation();
        settle(2000);
        System.out.println("fences registered: " + PlayServices.fences());
        for (String fence : PlayServices.fences()) {
            // Every registered fence except the one named INDEX gets an enter and then an exit at
            // the fix, with a settle after each so the callbacks print in between.
            if (!fence.equals("INDEX")) {
                PlayServices.transition(app, fence, Geofence.GEOFENCE_TRANSITION_ENTER, where);
                settle(1500);
                PlayServices.transition(app, fence, Geofence.GEOFENCE_TRANSITION_EXIT, where);
                settle(1500);
            }
        }
        collector.disableLocationMonitoring();
        settle(1000);
        // Printed again to show which fences remain once monitoring is off.
        System.out.println("fences after disableLocationMonitoring: " + PlayServices.fences());

        collector.shutdownAndDetachIdentity(ok -> System.out.println("shut down and detached: " + ok));
        settle(1500);
        // Shows whether shutdown left the collector initialized.
        System.out.println("initialized after shutdown: " + collector.isInitialized());
        server.stop();
    }

    /**
     * Reads the whole file as UTF-8; an IOException propagates, so a missing file ends the run.
     */
    private static String read(String file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Spins for at least millis of wall-clock time, idling the main looper every 20 ms so work
     * posted from other threads, such as server replies, runs between passes; settle(1500) makes
     * about 75 passes.
     */
    private static void settle(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
