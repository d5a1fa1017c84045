/*
 * Robolectric tests of the collector's location monitoring. Before each test a fences file with
 * three regions goes to a TagServer, and the collector is configured with a geofence callback that
 * records into callbacks. A device fix is then set near branch-a, and monitoring runs until three
 * fences are registered. Each test drives geofence transitions, beacons, a reboot or disabling
 * through PlayServices and Device, then checks the registered fence ids, the events the server
 * received and the callback strings. Afterwards the collector is shut down, the test waits for the
 * fences to clear, and SASCollector's static instance is reset.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.PlayServices;
import standin.TagServer;

/** Location monitoring, geofences and beacons, with the fences from the stand-in tag server. */
@RunWith(RobolectricTestRunner.class)
public class LocationMonitoringTest {
    /**
     * This UUID is listed under branch-a's beacons in the fences file, and the beacon test
     * compares the reported uuid with it.
     */
    static final String BEACON = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
    private final SASCollector collector = SASCollector.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> callbacks = new ArrayList<>();
    private TagServer server;

    @Before
    public void start() throws Exception {
        // branch-a and branch-b lie within a few hundred metres of the fix set below. aarhus is
        // far away, which lets the tests tell nearby fences from distant ones.
        File fences = File.createTempFile("fences", ".json");
        Files.write(fences.toPath(), ("[{\"id\":\"branch-a\",\"latitude\":55.6765,\"longitude\":12.5690,\"radius\":200,"
            + "\"beacons\":[{\"beaconUUID\":\"" + BEACON + "\"}]},"
            + "{\"id\":\"branch-b\",\"latitude\":55.6800,\"longitude\":12.5700,\"radius\":150},"
            + "{\"id\":\"aarhus\",\"latitude\":56.1629,\"longitude\":10.2039,\"radius\":300}]").getBytes(StandardCharsets.UTF_8));
        server = new TagServer(0, fences.toPath(), null, null, 30, 240);
        Device.setUp(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Server, tenant and application id are set before initialize, so the events the collector
        // sends reach this test's server.
        collector.setTagServer(server.url());
        collector.setTenantID("tenant1");
        collector.setApplicationID("bank-app");
        // Every callback is stored as a plain string so that tests can check for it with contains.
        // The beacon callback writes major/minor.
        collector.setGeofenceCallback(new SASCollector.GeofenceCallback() {
            @Override
            public void beaconDiscovered(String uuid, short major, short minor) {
                callbacks.add("beacon " + uuid + " " + major + "/" + minor);
            }

            @Override
            public void geofenceEntered(String region) {
                callbacks.add("entered " + region);
            }

            @Override
            public void geofenceExited(String region) {
                callbacks.add("exited " + region);
            }
        });
        collector.initialize(app);
        // The fix is about 60 m from branch-a's centre (0.0004° of latitude and 0.0007° of
        // longitude), well inside its 200 m radius.
        Device.location(app, 55.6761, 12.5683);
        collector.startMonitoringLocation();
        // Waiting for three fences makes every test start with INDEX and the two branches
        // registered.
        await(() -> PlayServices.fences().size() == 3);
    }

    @After
    public void stop() throws Exception {
        collector.shutdown();
        // shutdown clears the fences in the background: the next test's device starts without them
        await(() -> PlayServices.fences().isEmpty());
        server.stop();
        // Resets SASCollector's static instance field to null so the next test does not start with
        // this shut-down collector.
        ReflectionHelpers.setStaticField(SASCollector.class, "instance", null);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls at most 800 times with 20 ms sleeps, about 16 s in all. Each round idles the main
        // looper so posted work and broadcasts run. The final assert fails if the condition never
        // held.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<JsonObject> events(String type) {
        // Returns every event the server received whose eventType equals type, in the order
        // server.events() gives them.
        return server.events().stream().filter(e -> e.get("eventType").getAsString().equals(type)).collect(Collectors.toList());
    }

    private static Location at(double latitude, double longitude) {
        Location where = new Location("fused");
        where.setLatitude(latitude);
        where.setLongitude(longitude);
        return where;
    }

    @Test
    public void fencesNearTheFixAreRegistered() {
        // INDEX is registered beside the two nearby branches. aarhus, far from the fix, is left
        // out.
        assertEquals(new TreeSet<>(List.of("INDEX", "branch-a", "branch-b")), PlayServices.fences());
    }

    @Test
    public void enterAndExitAreSentOnce() throws Exception {
        // The repeated enter must still give just one enter_geofence event. The exit point is
        // 0.01° of latitude north, about 1.1 km, which is well outside branch-b's 150 m radius.
        PlayServices.transition(app, "branch-b", Geofence.GEOFENCE_TRANSITION_ENTER, at(55.6800, 12.5700));
        PlayServices.transition(app, "branch-b", Geofence.GEOFENCE_TRANSITION_ENTER, at(55.6800, 12.5700));
        PlayServices.transition(app, "branch-b", Geofence.GEOFENCE_TRANSITION_EXIT, at(55.6900, 12.5700));
        await(() -> events("exit_geofence").size() == 1);

        assertEquals(1, events("enter_geofence").size());
        assertEquals("branch-b", events("enter_geofence").get(0).getAsJsonObject("eventAttributes").get("geofence_id").getAsString());
        assertTrue(callbacks.toString(), callbacks.contains("exited branch-b"));
    }

    @Test
    public void leavingTheIndexRegionLoadsTheFencesAgain() throws Exception {
        // Exiting INDEX at a point inside aarhus must lead the collector to load fences again
        // around that point. After that, only INDEX and aarhus are registered.
        PlayServices.transition(app, "INDEX", Geofence.GEOFENCE_TRANSITION_EXIT, at(56.1630, 10.2040));
        await(() -> PlayServices.fences().contains("aarhus"));
        assertEquals(Set.of("INDEX", "aarhus"), PlayServices.fences());
    }

    @Test
    public void bootRestoresTheFences() throws Exception {
        // After the reboot the boot-completed broadcast goes only to this app's package. The wait
        // passes only once three fences are registered again.
        PlayServices.reboot();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        await(() -> PlayServices.fences().size() == 3);
    }

    @Test
    public void aMonitoredBeaconInTheFenceIsReportedOnce() throws Exception {
        // A beacon that is not in the fences file is present as well. Only BEACON, which is listed
        // under branch-a, may give a device_enter_beacon event.
        Device.beacon(app, "11111111-2222-3333-4444-555555555555", 9, 9);
        Device.beacon(app, BEACON, 1, 2);
        PlayServices.transition(app, "branch-a", Geofence.GEOFENCE_TRANSITION_ENTER, at(55.6765, 12.5690));
        await(() -> !events("device_enter_beacon").isEmpty());

        JsonObject beacon = events("device_enter_beacon").get(0);
        assertEquals(BEACON, beacon.getAsJsonObject("eventAttributes").get("beacon_uuid").getAsString());
        assertEquals("branch-a", beacon.getAsJsonObject("eventAttributes").get("geofence_id").getAsString());
        // Exactly one device_enter_beacon event, even though two beacons were seen.
        assertEquals(1, events("device_enter_beacon").size());
        assertTrue(callbacks.toString(), callbacks.contains("beacon " + BEACON + " 1/2"));
    }

    @Test
    public void disablingClearsTheFences() throws Exception {
        collector.disableLocationMonitoring();
        // Disabling must leave no fences registered, not even INDEX.
        await(() -> PlayServices.fences().isEmpty());
    }
}
