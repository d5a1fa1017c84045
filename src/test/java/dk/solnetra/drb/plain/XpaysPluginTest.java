/*
 * Drives the Xpays plugin over the app's web bridge: creating a wallet, reading its ids and
 * environment, push-tokenizing two cards, then listing, looking up, checking and deleting tokens
 * while counting the onDataChanged events raised. A second test checks the error text for inputs
 * the plugin rejects. Card networks and token providers go in as TapAndPay constant names and come
 * back as their int values.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tapandpay.TapAndPay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;

/** The stand-in wallet lives as long as the process, so the flow runs in one test, in order. */
@RunWith(RobolectricTestRunner.class)
public class XpaysPluginTest {
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        web = new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    /**
     * Options are name, value pairs in turn: ("cardLastDigits", 1234) gives
     * {"cardLastDigits":1234}; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private JSONObject xpays(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) {
            o.put((String) options[i], options[i + 1]);
        }
        return web.call("Xpays", method, o);
    }

    private JSONObject push(int lastDigits, String network, String provider) throws Exception {
        // The opaque card is made from the digits, so 1234 gives "opc-1234"; the digits themselves
        // go as a number.
        return xpays("pushTokenize", "opaquePaymentCard", "opc-" + lastDigits, "cardNetwork", network,
            "tokenServiceProvider", provider, "cardLastDigits", lastDigits, "displayName", "Visa Debit");
    }

    @Test
    public void walletAndTokens() throws Exception {
        // Runs before createWallet, when there is no wallet to report.
        assertEquals("No active wallet", xpays("getActiveWalletId").getJSONObject("error").getString("message"));
        String changes = web.listen("Xpays", "onDataChanged");
        assertTrue(xpays("createWallet").getBoolean("success"));
        assertFalse(xpays("getActiveWalletId").getJSONObject("data").getString("walletId").isEmpty());
        assertEquals("SANDBOX", xpays("getEnvironment").getJSONObject("data").getString("environment"));
        assertEquals(xpays("getDeviceId").getJSONObject("data").getString("deviceId"),
            xpays("getDeviceId").getJSONObject("data").getString("deviceId"));

        // Events are counted from here, so any raised by createWallet do not matter; one push must
        // add exactly one.
        int before = web.answersTo(changes).size();
        String visa = push(1234, "CARD_NETWORK_VISA", "TOKEN_PROVIDER_VISA").getJSONObject("data").getString("tokenReferenceId");
        assertEquals(before + 1, web.answersTo(changes).size());
        push(42, "CARD_NETWORK_MASTERCARD", "TOKEN_PROVIDER_MASTERCARD");

        JSONArray tokens = xpays("listTokens").getJSONObject("data").getJSONArray("tokens");
        assertEquals(2, tokens.length());
        assertEquals(visa, tokens.getJSONObject(0).getString("tokenReferenceId"));
        assertEquals("1234", tokens.getJSONObject(0).getString("fpanLastFour"));
        assertEquals(TapAndPay.CARD_NETWORK_VISA, tokens.getJSONObject(0).getInt("cardNetwork"));
        assertEquals(TapAndPay.TOKEN_PROVIDER_MASTERCARD, tokens.getJSONObject(1).getInt("tokenServiceProvider"));
        // Last digits come back padded to four: 42 gives "0042".
        assertEquals("0042", tokens.getJSONObject(1).getString("fpanLastFour"));
        // isTokenized matches on the last digits together with network and provider: 1234 with
        // Visa is found, 9999 is not.
        assertTrue(xpays("isTokenized", "cardLastDigits", 1234, "cardNetwork", "CARD_NETWORK_VISA",
            "tokenServiceProvider", "TOKEN_PROVIDER_VISA").getJSONObject("data").getBoolean("isTokenized"));
        assertFalse(xpays("isTokenized", "cardLastDigits", 9999, "cardNetwork", "CARD_NETWORK_VISA",
            "tokenServiceProvider", "TOKEN_PROVIDER_VISA").getJSONObject("data").getBoolean("isTokenized"));
        JSONObject status = xpays("getTokenStatus", "tokenServiceProvider", "TOKEN_PROVIDER_VISA", "tokenReferenceId", visa)
            .getJSONObject("data");
        assertEquals("TOKEN_STATE_ACTIVE", status.getString("status"));
        assertTrue(status.getBoolean("isDefaultToken"));

        assertTrue(xpays("requestDeleteToken", "tokenReferenceId", visa, "tokenServiceProvider", "TOKEN_PROVIDER_VISA")
            .getBoolean("success"));
        assertEquals(1, xpays("listTokens").getJSONObject("data").getJSONArray("tokens").length());
        // The second push and the delete add two more events, three since the count began, and one
        // token is left.
        assertEquals(before + 3, web.answersTo(changes).size());
    }

    @Test
    public void rejectsWhatTheCodeChecks() throws Exception {
        // Without an opaque card the error is NO_OPC even though cardLastDigits is given; with the
        // card but no digits, the message shows the missing value as null.
        assertEquals("NO_OPC", xpays("pushTokenize", "cardLastDigits", 1).getJSONObject("error").getString("message"));
        assertEquals("Invalid cardLastDigits null", xpays("pushTokenize", "opaquePaymentCard", "opc")
            .getJSONObject("error").getString("message"));
        // A Visa provider with the AMEX network is rejected, and the expected message is only the
        // exception's class name.
        assertEquals("IllegalArgumentException", push(1, "CARD_NETWORK_AMEX", "TOKEN_PROVIDER_VISA")
            .getJSONObject("error").getString("message"));
        assertEquals("cardLastDigits must be provided", xpays("isTokenized").getJSONObject("error").getString("message"));
    }
}
