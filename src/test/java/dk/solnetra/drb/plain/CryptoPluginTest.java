/*
 * Tests the CryptoPlugin's key-pair generation, public-key export, signing and verifying by
 * KeyStore alias, and its errors for aliases that hold no key. Two aliases are generated so a
 * signature can be checked against the wrong key. Data and signatures are passed as Base64
 * strings.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        web = new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    /**
     * Builds the options from alternating name and value arguments. For example,
     * crypto("signData", "alias", "first", "data", d) sends {alias: first, data: d}. An odd
     * argument count throws ArrayIndexOutOfBoundsException, and a name that is not a String throws
     * ClassCastException.
     */
    private JSONObject crypto(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) {
            o.put((String) options[i], options[i + 1]);
        }
        return web.call("CryptoPlugin", method, o);
    }

    @Test
    public void generatedKeysExportSignAndVerify() throws Exception {
        String first = crypto("generateKeyPair", "alias", "first").getJSONObject("data").getString("publicKey");
        String second = crypto("generateKeyPair", "alias", "second").getJSONObject("data").getString("publicKey");
        String exported = crypto("exportKey", "alias", "first").getJSONObject("data").getString("publicKey");
        // NO_WRAP keeps the Base64 payload on one line, with no newline characters.
        String data = Base64.encodeToString("payload".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String signature = crypto("signData", "alias", "first", "data", data).getJSONObject("data").getString("signature");

        assertFalse(first.equals(second));
        // The exported key may contain whitespace such as line breaks. It is stripped before
        // comparing with the key string returned by generateKeyPair.
        assertEquals(first, exported.replaceAll("\\s", ""));
        JSONObject valid = crypto("verifyData", "alias", "first", "signature", signature, "data", data);
        assertTrue(valid.getJSONObject("data").getBoolean("valid"));
        // Checking the first key's signature under the second alias gives an error answer naming
        // that alias, not valid false.
        JSONObject otherKey = crypto("verifyData", "alias", "second", "signature", signature, "data", data);
        assertEquals("Could not verify data using KeyStore alias [second].", otherKey.getJSONObject("error").getString("message"));
    }

    @Test
    public void signVerifyAndExportRejectAnUnknownAlias() throws Exception {
        // For an unknown alias the message is about the key lookup, so the short Base64 payload is
        // never the cause of the error.
        JSONObject answer = crypto("signData", "alias", "nobody", "data", "AAAA");
        assertEquals("Could not get PrivateKey. Cannot sign data. KeyStore alias: [nobody]",
            answer.getJSONObject("error").getString("message"));
        JSONObject verify = crypto("verifyData", "alias", "ghost", "signature", "AAAA", "data", "AAAA");
        assertEquals("Could not get PrivateKey. Cannot verify data. KeyStore alias: [ghost]",
            verify.getJSONObject("error").getString("message"));
        assertEquals("Could not get PublicKey. Cannot export key. KeyStore alias: [ghost]",
            crypto("exportKey", "alias", "ghost").getJSONObject("error").getString("message"));
    }
}
