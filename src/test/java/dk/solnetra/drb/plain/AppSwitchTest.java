/*
 * Checks the AppSwitch plugin from the web side of the bridge: whether a package counts as
 * available, and whether starting it opens that package's launcher activity. Setup registers one
 * extra activity with Robolectric's package manager under a MAIN/LAUNCHER intent filter, so the
 * plugin can find it by package name. Every other package name stays unknown. Each test sends
 * calls the way the page would and reads the data or error part of the JSON answer.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class AppSwitchTest {
    private MainActivity activity;
    private WebSide web;

    @Before
    public void start() throws Exception {
        Device.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebSide(activity.getBridge());
        // Adding the component alone does not make it launchable. The filter gives it the MAIN
        // action and LAUNCHER category that a launcher lookup matches against.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName("dk.other.app", "dk.other.app.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void isAppAvailableForAnInstalledApp() throws Exception {
        assertTrue(web.call("AppSwitch", "isAppAvailable", new JSONObject().put("target", "dk.other.app"))
            .getJSONObject("data").getBoolean("appIsAvailable"));
        assertFalse(web.call("AppSwitch", "isAppAvailable", new JSONObject().put("target", "dk.missing"))
            .getJSONObject("data").getBoolean("appIsAvailable"));
        // Null options test the missing-target path, which is separate from the unknown-package
        // path checked just above.
        assertEquals("No target specified", web.call("AppSwitch", "isAppAvailable", null)
            .getJSONObject("error").getString("message"));
    }

    @Test
    public void startAppSwitchStartsTheAppsLauncher() throws Exception {
        // startAppSwitch is posted rather than called. The started intent may only show up after
        // main-looper work runs, so the loop sleeps 20 ms and idles the looper, for up to 100
        // rounds (about two seconds). If nothing starts, started stays null and the assertion
        // below fails with a NullPointerException.
        web.post("AppSwitch", "startAppSwitch", new JSONObject().put("target", "dk.other.app"));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals("dk.other.app.Main", started.getComponent().getClassName());
        // Zero flags shows the launcher intent is started exactly as found, with no flags added.
        assertEquals(0, started.getFlags());
        // An empty target string is rejected with the same message as a missing target.
        assertEquals("No target specified", web.call("AppSwitch", "startAppSwitch", new JSONObject().put("target", ""))
            .getJSONObject("error").getString("message"));
    }
}
