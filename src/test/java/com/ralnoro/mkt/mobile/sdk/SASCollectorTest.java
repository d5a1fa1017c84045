/*
 * Drives the collector singleton through the calls a host app makes, under Robolectric, and checks
 * what reaches a local TagServer. Most tests set the tag server URL, tenant and application, call
 * initialize, and then act through activity lifecycle, events, identity, push token or shutdown.
 * They then poll the server's recorded events, identities and tokens with await, which also runs
 * the main looper. Two tests set up on their own, one against a MockWebServer and one from a
 * properties file. After each test the collector is shut down, the server stopped and the static
 * singleton cleared.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Device;
import standin.TagServer;

/** The collector SDK as a host app uses it, against the stand-in tag server. */
@RunWith(RobolectricTestRunner.class)
public class SASCollectorTest {
    /**
     * JUnit creates a new test object for each test, so this reads the singleton after the
     * previous test's stop cleared it and gets a new collector.
     */
    private final SASCollector collector = SASCollector.getInstance();
    private TagServer server;

    /**
     * Every test passes port 0, and the actual port is read back from server.url(). The timeout is
     * handed to the server so a test can choose how soon a session ends there. Device.setUp must
     * run before initialize.
     */
    private void start(int port, int timeoutMinutes) throws Exception {
        server = new TagServer(port, null, null, null, timeoutMinutes, 240);
        Device.setUp(RuntimeEnvironment.getApplication());
        collector.setTagServer(server.url());
        collector.setTenantID("tenant1");
        collector.setApplicationID("host-app");
        collector.setApplicationVersion("2.0");
        collector.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        collector.shutdown();
        // The server stays null in the 422 test, which never calls start.
        if (server != null) {
            server.stop();
        }
        // The next test starts as a new app process would: with a new collector.
        ReflectionHelpers.setStaticField(SASCollector.class, "instance", null);
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms per round, so a condition
     * has about ten seconds. A final check decides the assertion. Idling is needed because work
     * the SDK posts to the Robolectric main looper runs only when the test idles it.
     */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private List<String> types() {
        // Gives each event's eventType in the order the server holds them, and throws if an event
        // has none.
        return server.events().stream().map(e -> e.get("eventType").getAsString()).collect(Collectors.toList());
    }

    private JsonObject event(String type) throws Exception {
        // The failure message is built once, before waiting, so it lists the types present when
        // waiting began. Returns the first event of that type even when several were sent.
        await(type + " on the server: " + types(), () -> types().contains(type));
        return server.events().stream().filter(e -> e.get("eventType").getAsString().equals(type)).findFirst().get();
    }

    private static String attribute(JsonObject event, String name) {
        // An absent attribute throws NullPointerException, which fails the test.
        return event.getAsJsonObject("eventAttributes").get(name).getAsString();
    }

    @Test
    public void activityLifecycleSendsFocusAndDefocus() throws Exception {
        start(0, 30);
        // setup() takes the activity through create, start and resume, which is when focus is
        // expected.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        event("focus");
        // Pausing and stopping is enough to bring defocus, and destroy is not needed.
        activity.pause().stop();
        assertEquals("tenant1", event("defocus").get("tenant").getAsString());
    }

    @Test
    public void eventsWaitInTheDatabaseWhileTheServerIsDown() throws Exception {
        start(0, 30);
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        collector.addAppEvents(Arrays.asList(new SASCollectorEvent("offline_one"), new SASCollectorEvent("offline_two")));
        // Gives the collector time to try delivery while nothing is listening.
        Thread.sleep(1500);

        // Once the server is back, the two events queued while it was down must arrive along with
        // the new one.
        server = new TagServer(port, null, null, null, 30, 240);
        collector.addAppEvent("back_online", Map.of("k", "v"));
        event("offline_one");
        event("offline_two");
        assertEquals("v", attribute(event("back_online"), "k"));
    }

    @Test
    public void aGapLongerThanTheServersTimeoutStartsANewSession() throws Exception {
        // A session timeout of 0 minutes on the server means the 50 ms pause below already exceeds
        // it.
        start(0, 0);
        collector.addAppEvent("first", null);
        event("first");
        await("session", () -> collector.getSessionBindingParameter() != null);
        String firstSession = collector.getSessionBindingParameter();
        Thread.sleep(50);
        collector.addAppEvent("second", null);

        // The second event's flags contain "ns", and the collector's binding parameter then
        // changes.
        assertTrue(attribute(event("second"), "flags").contains("ns"));
        await("new session", () -> !firstSession.equals(collector.getSessionBindingParameter()));
    }

    @Test
    public void identityDetachAndDeviceReset() throws Exception {
        start(0, 30);
        AtomicReference<Boolean> attached = new AtomicReference<>();
        // The callback receives the attach outcome. An event is added afterwards, and the test
        // waits until the callback reports true.
        collector.identity("customer-7", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, attached::set);
        collector.addAppEvent("open", null);
        await("identity attached", () -> Boolean.TRUE.equals(attached.get()));
        assertEquals("customer-7", server.identities().get(0).get("value").getAsString());
        // Arrives as an identity event whose logon_value is the email.
        collector.identityWithType(SASCollector.IDENTITY_TYPE_EMAIL, "user@bank.example");
        assertEquals("user@bank.example", attribute(event("identity"), "logon_value"));

        AtomicReference<Boolean> detached = new AtomicReference<>();
        collector.detachIdentity(detached::set);
        await("identity detached", () -> Boolean.TRUE.equals(detached.get()));
        assertTrue(server.identities().isEmpty());

        String before = collector.getDeviceID();
        collector.resetDeviceID();
        // After the reset, later events carry the new device ID.
        assertNotEquals(before, collector.getDeviceID());
        collector.addAppEvent("after_reset", null);
        assertEquals(collector.getDeviceID(), event("after_reset").get("deviceId").getAsString());
    }

    @Test
    public void sessionBindingAndGetters() throws Exception {
        start(0, 30);
        collector.addAppEvent("open", null);
        event("open");
        await("session", () -> collector.getSessionBindingParameter() != null);

        String binding = collector.getSessionBindingParameter();
        // Expected format: "_ci_=", then the device ID without hyphens, then "*". For example,
        // 0a1b2c3d-0000-… gives "_ci_=0a1b2c3d0000…*", and the rest is not checked.
        assertTrue(binding, binding.startsWith("_ci_=" + collector.getDeviceID().replace("-", "") + "*"));
        // The URL already has a query, so the binding is appended with "&".
        assertTrue(collector.getDecoratedWebSessionURL("https://bank.example/page?x=1")
            .startsWith("https://bank.example/page?x=1&_ci_="));
        assertEquals("tenant1", collector.getTenantID());
        assertEquals("host-app", collector.getApplicationID());
        assertEquals("2.0", collector.getApplicationVersion());
        assertEquals(server.url(), collector.getTagServer());
    }

    @Test
    public void registerForMobileMessagesSendsThePushToken() throws Exception {
        start(0, 30);
        collector.registerForMobileMessages("fcm-token-1");
        await("token", () -> !server.tokens().isEmpty());
        // The token is stored with "Android-" in front and tied to the device ID.
        assertEquals("Android-fcm-token-1", server.tokens().get(0).get("token").getAsString());
        assertEquals(collector.getDeviceID(), server.tokens().get(0).get("deviceId").getAsString());
    }

    @Test
    public void shutdownStopsCollectingAndCanDetach() throws Exception {
        start(0, 30);
        // The callback is empty, and the test waits on the server's identity list instead.
        collector.identity("customer-9", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, success -> { });
        collector.addAppEvent("open", null);
        await("identity", () -> !server.identities().isEmpty());

        AtomicReference<Boolean> detached = new AtomicReference<>();
        collector.shutdownAndDetachIdentity(detached::set);
        await("detached", () -> Boolean.TRUE.equals(detached.get()));
        assertFalse(collector.isInitialized());
        assertTrue(server.identities().isEmpty());
        collector.addAppEvent("ignored", null);
        // Absence can't be polled for, so a fixed wait gives a late event time to arrive before
        // the check.
        Thread.sleep(500);
        assertFalse(types().contains("ignored"));
    }

    @Test
    public void aServerAnswering422ShutsTheCollectorDown() throws Exception {
        // Answers every request with 422.
        MockWebServer refusing = new MockWebServer();
        refusing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(422);
            }
        });
        refusing.start();
        try {
            Device.setUp(RuntimeEnvironment.getApplication());
            collector.setTagServer("http://127.0.0.1:" + refusing.getPort());
            collector.setTenantID("tenant1");
            collector.setApplicationID("host-app");
            collector.initialize(RuntimeEnvironment.getApplication());
            collector.addAppEvent("first", null);
            // Only the outcome is checked: the collector's initialized flag clears after the 422
            // answers.
            await("shut down", () -> !collector.isInitialized());
        } finally {
            refusing.shutdown();
        }
    }

    @Test
    public void propertiesFileConfiguresTheCollector() throws Exception {
        server = new TagServer(0, null, null, null, 30, 240);
        // The file is written into the directory that holds robolectric.properties on the test
        // classpath.
        File file = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile(),
            "SASCollector.properties");
        try (FileWriter out = new FileWriter(file)) {
            out.write("tag.server=" + server.url() + "\ntenant.id=from-file\napplication.id=file-app\nstatic.device.id=0a1b2c3d-0000-4000-8000-00000000beef\n");
        }
        try {
            Device.setUp(RuntimeEnvironment.getApplication());
            collector.initialize(RuntimeEnvironment.getApplication());
        } finally {
            // It is deleted right after initialize, so its settings must be read during
            // initialize. The finally removes it even if initialize throws.
            file.delete();
        }
        collector.addAppEvent("configured", null);

        JsonObject event = event("configured");
        assertEquals("from-file", event.get("tenant").getAsString());
        // The static device ID from the file becomes the deviceId sent with events.
        assertEquals("0a1b2c3d-0000-4000-8000-00000000beef", event.get("deviceId").getAsString());
    }

    /** A host app as MonitoredApplication's documentation shows it, on a device set up before it starts. */
    public static class HostApplication extends MonitoredApplication {
        @Override
        public void onCreate() {
            // The device is prepared before super.onCreate, where MonitoredApplication initializes
            // the collector, as the test below relies on.
            Device.setUp(this);
            super.onCreate();
        }
    }

    @Test
    @Config(application = HostApplication.class)
    public void monitoredApplicationInitializesTheCollector() {
        assertTrue(collector.isInitialized());
        // Passes the current configuration back, and the test requires only that this does not
        // throw.
        RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }
}
