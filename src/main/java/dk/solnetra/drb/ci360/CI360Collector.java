/*
 * Bridges web-side calls to a collector SDK singleton used for analytics tracking. initialize
 * configures the tenant, tag server, application id and version. Page views, user actions and a
 * user identity are then reported through the same singleton, and getCIQueryParams reads back a
 * session binding string. Each method rejects the call when a required string is null or empty,
 * before it touches the SDK. Setup and identity work are posted to the UI thread, while page
 * views, actions and the query parameter read run on the thread that invokes the plugin method.
 */
package dk.solnetra.drb.ci360;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.ralnoro.mkt.mobile.sdk.SASCollector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin
public class CI360Collector extends Plugin {
    @PluginMethod
    public void initialize(PluginCall call) {
        String tagServer = call.getString("tagServer");
        if (tagServer == null || tagServer.length() == 0) {
            call.reject("No SASCollector tagServer specified");
            return;
        }

        String tenantId = call.getString("tenantId");
        if (tenantId == null || tenantId.length() == 0) {
            call.reject("No SASCollector tenantId specified");
            return;
        }

        String applicationId = call.getString("applicationId");
        if (applicationId == null || applicationId.length() == 0) {
            call.reject("No SASCollector applicationId specified");
            return;
        }

        String applicationVersion = call.getString("applicationVersion");
        if (applicationVersion == null || applicationVersion.length() == 0) {
            call.reject("No SASCollector applicationVersion specified");
            return;
        }

        // All four setters run before initialize(getContext()) inside one posted block, so the SDK
        // starts with its full configuration.
        getActivity().runOnUiThread(
                () -> {
                    SASCollector.getInstance().setTenantID(tenantId);
                    SASCollector.getInstance().setTagServer(tagServer);
                    SASCollector.getInstance().setApplicationID(applicationId);
                    SASCollector.getInstance().setApplicationVersion(applicationVersion);
                    SASCollector.getInstance().initialize(getContext());

                    // This event, with a null payload, is sent only after setup has actually run.
                    // call.resolve below fires earlier, as soon as the block is queued, so only
                    // this event marks the point where setup has completed.
                    notifyListeners("ci360CollectorInitialized", null);
                }
        );

        call.resolve();
    }

    @PluginMethod
    public void trackPageView(PluginCall call) {
        String pageUrl = call.getString("pageUrl");
        if (pageUrl == null || pageUrl.length() == 0) {
            call.reject("No SASCollector pageUrl specified");
            return;
        }

        SASCollector.getInstance().newPage(pageUrl);

        call.resolve();
    }

    @PluginMethod
    public void trackUserAction(PluginCall call) {
        String eventType = call.getString("type");
        if (eventType == null || eventType.length() == 0) {
            call.reject("No SASCollector type specified");
            return;
        }

        // Each array element is an object with "key" and "value". Values are stringified, so
        // {key:"amount", value:5} becomes "amount" -> "5", and a repeated key keeps its last
        // value. When the array is absent, null is passed as the parameter map.
        JSONArray jsonParams = call.getArray("attributes");
        Map<String, String> eventParameters = null;

        if (jsonParams != null) {
            eventParameters = new HashMap<>();

            try {
                for (int i = 0; i < jsonParams.length(); i++) {
                    JSONObject obj = (JSONObject) jsonParams.get(i);
                    eventParameters.put(obj.getString("key"), obj.get("value").toString());
                }
            } catch (JSONException err) {
                call.reject("SASCollector failed to parse params: " + jsonParams.toString());
                return;
            }
        }

        SASCollector.getInstance().addAppEvent(eventType, eventParameters);

        call.resolve();
    }

    @PluginMethod
    public void attachIdentity(PluginCall call) {
        String userId = call.getString("userId");
        if (userId == null || userId.length() == 0) {
            call.reject("No SASCollector userId specified");
            return;
        }

        // The identity type is fixed as "login_id" and the result callback is discarded, so the
        // promise resolves without waiting for or reporting the outcome.
        getActivity().runOnUiThread(
                () -> SASCollector.getInstance().identity(userId, "login_id", s -> {})
        );

        call.resolve();
    }

    @PluginMethod
    public void getCIQueryParams(PluginCall call) {
        // A null binding parameter is treated as failure; otherwise it is returned under
        // "ci_query".
        String sessionBindingParameter = SASCollector.getInstance().getSessionBindingParameter();
        if (sessionBindingParameter == null) {
            call.reject("SASCollector failed to retrieve CIQueryParams");
            return;
        }

        call.resolve(new JSObject().put("ci_query", sessionBindingParameter));
    }
}
