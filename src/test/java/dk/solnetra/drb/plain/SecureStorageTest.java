/*
 * Drives the SecureStorage plugin through the app's web bridge the way page script would, storing,
 * reading, checking and deleting named items, and checks the answers and that a stored value never
 * appears as plain text in the plugin's shared preferences.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private WebSide web;

    @Before
    public void start() {
        // Runs before the activity is built so the key store and granted permissions are already
        // there when the app starts.
        Device.setUp(RuntimeEnvironment.getApplication());
        web = new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    private JSONObject storage(String method, String keyName, String data) throws Exception {
        // putOpt leaves out a null value, so get, exists and delete send only keyName; the
        // plugin's payload is read from the answer's data field.
        return web.call("SecureStorage", method, new JSONObject().put("keyName", keyName).putOpt("data", data))
            .getJSONObject("data");
    }

    @Test
    public void storesEncryptedItemsAndReadsThemBack() throws Exception {
        assertEquals("success", storage("store", "pin", "1234").getString("status"));
        storage("store", "token", "secret-token");

        assertEquals("1234", storage("get", "pin", null).getString("data"));
        assertEquals("secret-token", storage("get", "token", null).getString("data"));
        assertTrue(storage("exists", "pin", null).getBoolean("exists"));
        String saved = RuntimeEnvironment.getApplication()
            .getSharedPreferences("dk.solnetra.drb.securestorage", Context.MODE_PRIVATE).getAll().toString();
        // The whole preference map, printed as text, must not contain the stored value, so the
        // plugin has to keep it there in encrypted form.
        assertFalse(saved, saved.contains("secret-token"));

        assertTrue(storage("delete", "pin", null).getBoolean("delete"));
        assertFalse(storage("exists", "pin", null).getBoolean("exists"));
        // Once the item is deleted, get answers without a data field, and a second delete reports
        // false.
        assertFalse(storage("get", "pin", null).has("data"));
        assertFalse(storage("delete", "pin", null).getBoolean("delete"));
    }
}
