/*
 * Calls the CI360Collector plugin as a web page would, through the bridge of a MainActivity
 * wrapped in WebSide, with a TagServer receiving what the SDK sends. Each call goes through
 * collector and returns the plugin's JSON answer, which carries success or data, or an error
 * message. Events are awaited by polling the server while WebSide settles the page. After each
 * test the SASCollector singleton is shut down and cleared.
 */
package dk.solnetra.drb.ci360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ralnoro.mkt.mobile.sdk.SASCollector;

import dk.solnetra.drb.plain.MainActivity;
import dk.solnetra.drb.plain.WebSide;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.TagServer;

@RunWith(RobolectricTestRunner.class)
public class CI360CollectorTest {
    private TagServer server;
    private WebSide web;

    @Before
    public void start() throws Exception {
        server = new TagServer(0, null, null, null, 30, 240);
        Device.setUp(RuntimeEnvironment.getApplication());
        // MainActivity is set up fully so its bridge exists, and WebSide sends calls and listens
        // through it.
        web = new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    @After
    public void stop() throws Exception {
        // Runs even when the collector was never initialized, as in rejectsEachMissingOption.
        SASCollector.getInstance().shutdown();
        server.stop();
        // The next test starts as a new app process would: with a new collector.
        ReflectionHelpers.setStaticField(SASCollector.class, "instance", null);
    }

    private JSONObject collector(String method, JSONObject options) throws Exception {
        return web.call("CI360Collector", method, options);
    }

    private JsonObject awaitEvent(Predicate<JsonObject> wanted) throws Exception {
        // Checks every recorded event each round and returns the first match. Between rounds the
        // page settles 20 ms, for up to 500 rounds.
        for (int i = 0; i < 500; i++) {
            for (JsonObject event : server.events()) {
                if (wanted.test(event)) {
                    return event;
                }
            }
            web.settle(20);
        }
        throw new AssertionError("not on the server: " + server.events());
    }

    private static Predicate<JsonObject> type(String type) {
        return event -> event.get("eventType").getAsString().equals(type);
    }

    private String initialize() throws Exception {
        // The listener is registered before initialize is called, so the initialized notice can't
        // arrive unobserved. The returned handle is later given to answersTo.
        String initialized = web.listen("CI360Collector", "ci360CollectorInitialized");
        assertTrue(collector("initialize", new JSONObject().put("tagServer", server.url()).put("tenantId", "tenant1")
            .put("applicationId", "bank-app").put("applicationVersion", "7.1")).getBoolean("success"));
        return initialized;
    }

    @Test
    public void initializeSendsFocusAndTheInitializedEvent() throws Exception {
        String initialized = initialize();
        JsonObject focus = awaitEvent(type("focus"));

        // The initialized notice is delivered exactly once.
        assertEquals(1, web.answersTo(initialized).size());
        assertEquals("tenant1", focus.get("tenant").getAsString());
        assertEquals("bank-app", focus.get("appId").getAsString());
    }

    @Test
    public void pagesAndUserActionsArriveAsEvents() throws Exception {
        initialize();
        collector("trackPageView", new JSONObject().put("pageUrl", "accounts/overview"));
        collector("trackUserAction", new JSONObject().put("type", "transfer").put("attributes", new JSONArray()
            .put(new JSONObject().put("key", "amount").put("value", 250)).put(new JSONObject().put("key", "currency").put("value", "DKK"))));

        JsonObject load = awaitEvent(type("load"));
        JsonObject transfer = awaitEvent(type("transfer"));
        // The load event's uri is the application ID and the page URL joined by "/".
        assertEquals("bank-app/accounts/overview", load.getAsJsonObject("eventAttributes").get("uri").getAsString());
        // A numeric attribute value arrives as the string "250".
        assertEquals("250", transfer.getAsJsonObject("eventAttributes").get("amount").getAsString());
        assertEquals("DKK", transfer.getAsJsonObject("eventAttributes").get("currency").getAsString());
    }

    @Test
    public void identityAndQueryParamsFollowTheSession() throws Exception {
        // Before initialize, the call answers with this error.
        assertEquals("SASCollector failed to retrieve CIQueryParams",
            collector("getCIQueryParams", null).getJSONObject("error").getString("message"));
        initialize();
        collector("attachIdentity", new JSONObject().put("userId", "customer-42"));
        awaitEvent(type("focus"));
        // Polls the identity list like awaitEvent but doesn't fail itself; the size check below
        // does.
        for (int i = 0; i < 500 && server.identities().isEmpty(); i++) {
            web.settle(20);
        }

        List<JsonObject> identities = server.identities();
        assertEquals(1, identities.size());
        assertEquals("customer-42", identities.get(0).get("value").getAsString());
        // A userId is attached with the type login_id.
        assertEquals("login_id", identities.get(0).get("type").getAsString());
        String query = collector("getCIQueryParams", null).getJSONObject("data").getString("ci_query");
        assertTrue(query, query.startsWith("_ci_=" + SASCollector.getInstance().getDeviceID().replace("-", "") + "*"));
    }

    @Test
    public void rejectsEachMissingOption() throws Exception {
        JSONObject options = new JSONObject();
        // Each round sends options without the current name and the later ones, so the error names
        // the first missing option in this order. The name is then added with a placeholder value.
        for (String name : new String[] {"tagServer", "tenantId", "applicationId", "applicationVersion"}) {
            assertEquals("No SASCollector " + name + " specified",
                collector("initialize", options).getJSONObject("error").getString("message"));
            options.put(name, "x");
        }
        // Null options are rejected with the missing option's name for the other three methods
        // too.
        assertEquals("No SASCollector pageUrl specified",
            collector("trackPageView", null).getJSONObject("error").getString("message"));
        assertEquals("No SASCollector type specified",
            collector("trackUserAction", null).getJSONObject("error").getString("message"));
        assertEquals("No SASCollector userId specified",
            collector("attachIdentity", null).getJSONObject("error").getString("message"));
    }
}
