/*
 * Exercises the CameraPreview plugin: the camera permission flow, placing and moving the preview
 * over the web view, taking a picture and reading its text, stopping and restarting, and the
 * manual-input button. The preview's root is found through its R.id.preview_view child inside the
 * bridge's web view. DeviceCamera.picture points the camera at a test image resource, and the text
 * read from that image is compared against a fixed string.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.DeviceCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private MainActivity activity;
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebSide(activity.getBridge());
    }

    private JSONObject camera(String method, JSONObject options) throws Exception {
        return web.call("CameraPreview", method, options);
    }

    /**
     * Returns the parent of the preview_view child, or null when no preview is attached. Position
     * and size are checked on this parent, since it is the view that gets placed.
     */
    private View preview() {
        ViewGroup page = activity.getBridge().getWebView();
        return page.findViewById(R.id.preview_view) == null ? null : (View) page.findViewById(R.id.preview_view).getParent();
    }

    @Test
    public void permissionGrantedOrDenied() throws Exception {
        // Without the permission, the request waits for the activity's permission result. The test
        // feeds a denial by calling onRequestPermissionsResult directly, and the plugin then
        // answers permissions 0.
        String asked = web.post("CameraPreview", "requestPermissionsCustom", null);
        assertNull(web.answerTo(asked, 300));
        activity.onRequestPermissionsResult(12345, new String[] {Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, web.answerTo(asked, 5_000).getJSONObject("data").getInt("permissions"));

        // Once the permission is granted beforehand, the request answers 1 right away, with no
        // result callback needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(1, camera("requestPermissionsCustom", null).getJSONObject("data").getInt("permissions"));
    }

    @Test
    public void previewTakesAPictureAndReadsItsText() throws Exception {
        DeviceCamera.picture = getClass().getResource("/scanner/two-words.png").getPath();
        // Positions and sizes are sent as strings in density-independent units. At density 2, x 10
        // becomes 20 px and width 300 becomes 600 px.
        assertEquals("done", camera("startCamera", new JSONObject().put("x", "10").put("y", "20")
            .put("width", "300").put("height", "200")).getJSONObject("data").getString("startCamera"));
        View root = preview();
        assertNotNull(root);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(10 * density, root.getX(), 0.5);
        assertEquals(20 * density, root.getY(), 0.5);
        // The width is compared to the scaled value cast to int, so a fractional pixel width is
        // expected to be truncated.
        assertEquals((int) (300 * density), root.getLayoutParams().width);
        assertTrue(camera("isActive", null).getJSONObject("data").getBoolean("cameraIsActive"));
        // The root is hidden first so the test also checks that changePosition makes the preview
        // visible again, not only that it moves it.
        root.setVisibility(View.GONE);
        assertTrue(camera("changePosition", new JSONObject().put("x", "40").put("y", "50")
            .put("width", "200").put("height", "100")).getBoolean("success"));
        assertEquals(40 * density, root.getX(), 0.5);
        assertEquals(50 * density, root.getY(), 0.5);
        assertEquals((int) (200 * density), root.getLayoutParams().width);
        assertEquals((int) (100 * density), root.getLayoutParams().height);
        assertEquals(View.VISIBLE, root.getVisibility());

        // takeImage and then recText must both return the text read from the same test image.
        assertEquals("PAYMENT 4711", camera("takeImage", null).getJSONObject("data").getString("result"));
        assertEquals("PAYMENT 4711", camera("recText", null).getJSONObject("data").getString("recText"));

        assertTrue(camera("stopCamera", null).getBoolean("success"));
        assertEquals(false, camera("isActive", null).getJSONObject("data").getBoolean("cameraIsActive"));
        // After stopCamera the preview is removed from the web view, so the lookup returns null.
        assertNull(preview());
    }

    @Test
    public void stopBeforeStartAndASecondStartAnswer() throws Exception {
        // Stopping when no camera was ever started still succeeds.
        assertTrue(camera("stopCamera", null).getBoolean("success"));
        camera("startCamera", new JSONObject().put("height", "100"));
        View first = preview();
        assertEquals("done", camera("startCamera", new JSONObject().put("height", "100"))
            .getJSONObject("data").getString("startCamera"));
        // A second startCamera while one is running still answers done. It detaches the first
        // preview and leaves one new preview attached.
        assertNull(first.getParent());
        assertNotNull(preview());
    }

    @Test
    public void manualInputClosesTheScanner() throws Exception {
        camera("startCamera", new JSONObject());
        // This first newScripts call clears out scripts sent so far, so the check below only sees
        // what the click causes.
        web.newScripts();
        preview().findViewById(R.id.manual_input_button).performClick();

        // The manual-input click must send the page a script that mentions closeScanner.
        assertTrue(web.newScripts().toString().contains("closeScanner"));
    }
}
