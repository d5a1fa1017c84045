/*
 * Drives the Biometric plugin's store, get, keyExists, deleteKey, stop and capability calls from
 * the web side and checks the JSON answers. The static BiometricSensor.answer sets the outcome of
 * each prompt. Because it is shared across tests, the After method resets it to "success" so a
 * changed value cannot leak into the next test. Stored values are read back through a second
 * prompt, so both the write and the read go through the prompt.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BiometricSensor;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        web = new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    @After
    public void sensorAnswersAgain() {
        BiometricSensor.answer = "success";
    }

    /**
     * Builds the options that every prompt call here uses. putOpt leaves out the data key when
     * data is null, so get, keyExists and deleteKey send no data field.
     */
    private JSONObject prompt(String method, String keyName, String data) throws Exception {
        return web.call("Biometric", method, new JSONObject().put("keyName", keyName).putOpt("data", data)
            .put("biometricsUsageReason", "Log in").put("androidDialogTitle", "Solnetra")
            .put("androidDialogCancelButton", "Cancel"));
    }

    /**
     * A JSONException from getJSONObject, thrown when the answer has no error object, fails the
     * test.
     */
    private String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void storesTwoKeysBehindThePromptAndGetsEachBack() throws Exception {
        assertEquals("success", prompt("store", "login", "secret-1").getJSONObject("data").getString("status"));
        // Both aliases are stored before either is read back. The two gets therefore show the
        // values are kept apart per keyName, not overwritten.
        prompt("store", "pin", "secret-2");

        assertEquals("secret-1", prompt("get", "login", null).getJSONObject("data").getString("data"));
        assertEquals("secret-2", prompt("get", "pin", null).getJSONObject("data").getString("data"));
    }

    @Test
    public void keyExistsAndDeleteKey() throws Exception {
        prompt("store", "login", "secret");

        assertTrue(prompt("keyExists", "login", null).getBoolean("success"));
        assertTrue(prompt("deleteKey", "login", null).getBoolean("success"));
        // After the delete, keyExists does not answer false; it fails with the
        // ENCRYPTED_DATA_DO_NOT_EXIST error.
        assertEquals("ENCRYPTED_DATA_DO_NOT_EXIST", error(prompt("keyExists", "login", null)));
    }

    @Test
    public void cancelledAndFailedPromptsReject() throws Exception {
        prompt("store", "login", "secret");
        BiometricSensor.answer = "cancel";
        assertEquals("USER_CANCEL", error(prompt("get", "login", null)));
        // The sensor answer "error:7" must come back as the BIOMETRIC_LOCKOUT error.
        BiometricSensor.answer = "error:7";
        assertEquals("BIOMETRIC_LOCKOUT", error(prompt("get", "login", null)));
    }

    @Test
    public void stopBiometricsClosesTheOpenPrompt() throws Exception {
        prompt("store", "login", "secret");
        // With the answer "wait" the prompt stays open. get is therefore posted, and the test
        // first checks that no answer arrives within 300 ms.
        BiometricSensor.answer = "wait";
        String get = web.post("Biometric", "get", new JSONObject().put("keyName", "login")
            .put("androidDialogTitle", "Solnetra").put("androidDialogCancelButton", "Cancel"));
        assertNull(web.answerTo(get, 300));

        assertTrue(web.call("Biometric", "stopBiometrics", null).getJSONObject("data").getBoolean("didStop"));
        // stopBiometrics settles the pending get with success false instead of leaving it open.
        // The longer wait allows for that answer arriving later.
        assertEquals(false, web.answerTo(get, 5_000).getBoolean("success"));
    }

    @Test
    public void reportsAnEnrolledFingerprint() throws Exception {
        assertTrue(web.call("Biometric", "hasBiometrics", null).getJSONObject("data").getBoolean("hasBiometric"));
        // The whole array is compared as text, so any extra type or a different order fails.
        assertEquals("[\"Fingerprint\"]",
            web.call("Biometric", "getBiometricType", null).getJSONObject("data").getJSONArray("biometricTypes").toString());
    }
}
