/*
 * Checks MainActivity's lifecycle. The bridge must have every listed plugin registered after a
 * first start, after a recreate, and after a destroy followed by a fresh start. The window must be
 * secure only while paused, and ResumeActivity must be declared and finish during create.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void device() {
        Device.setUp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsTheBridgeWithEveryPlugin() {
        assertEveryPlugin(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    @Test
    public void startsAgainAfterARotationAndAfterADestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        assertEveryPlugin(controller.get().getBridge());
        // After the first activity is destroyed, a brand-new activity still gets a full bridge.
        // The clearCookies call shows that plugin calls are still answered.
        controller.pause().stop().destroy();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertEveryPlugin(bridge);
        assertTrue(new WebSide(bridge).call("CookiePlugin", "clearCookies", null).getBoolean("success"));
    }

    /**
     * Fails, with the plugin's name as the message, when bridge.getPlugin returns null for any of
     * the thirteen names.
     */
    private static void assertEveryPlugin(Bridge bridge) {
        for (String plugin : new String[] {"CryptoPlugin", "CookiePlugin", "Biometric", "SecureStorage", "CameraPreview",
                "AppSwitch", "LaunchScreenPlugin", "GenericWebView", "PensionsInfoWebViewSso", "CI360Collector", "Xpays",
                "TaxConsent", "PDFViewer"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }

    @Test
    public void screenIsSecureOnlyWhilePaused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Masking with FLAG_SECURE isolates that one bit. While paused, flags & FLAG_SECURE must
        // equal FLAG_SECURE; after resume it must be 0.
        int flags = controller.pause().get().getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags & WindowManager.LayoutParams.FLAG_SECURE);
        flags = controller.resume().get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void resumeActivityIsDeclaredAndFinishesAtOnce() throws Exception {
        // getActivityInfo throws NameNotFoundException when ResumeActivity is not declared in the
        // manifest, which fails the test. The returned info itself is not used.
        RuntimeEnvironment.getApplication().getPackageManager()
            .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), ResumeActivity.class), 0);
        // Only create is run, so isFinishing being true means finish was called during onCreate.
        assertTrue(Robolectric.buildActivity(ResumeActivity.class).create().get().isFinishing());
    }
}
