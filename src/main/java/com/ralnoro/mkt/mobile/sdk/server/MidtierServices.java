/*
 * Sends JSON requests to the configured tag server over HttpURLConnection and turns the replies
 * into domain objects. Each public call builds a URI from the tag server base, the tenant ID and
 * further path segments, then goes through sendRequest, which serializes the payload, sends and
 * stores cookies through the WebView CookieManager, and deserializes a 2xx body. A Set-Cookie
 * header carrying _SI_M_SID updates the current session id in the shared session data and the
 * static session timeouts on OfflineEventManager, so later postEvents calls tag events with that
 * id. Non-2xx statuses become MidtierServicesException, except 422, which shuts the collector
 * down; SSL failures also shut it down.
 */
package com.ralnoro.mkt.mobile.sdk.server;

import android.net.Uri;
import android.webkit.CookieManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.domain.EventList;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.domain.TokenData;
import com.ralnoro.mkt.mobile.sdk.domain.VersionedAPIData;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLException;

public class MidtierServices {

    private static final String LOG_TAG = "MidtierServices";
    /**
     * Created on the first call to get() and reused after that.
     */
    private static MidtierServices instance;
    /**
     * Used both to log the payload and to write and read request and response bodies.
     */
    private JsonHandler jsonHandler;
    /**
     * The constant name, uppercased, is passed as the HTTP request method.
     */
    private enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    MidtierServices() {
        jsonHandler = new JsonHandler();
    }

    /**
     * Returns the parsed responseClass object for a 2xx reply when responseClass is non-null, and
     * null for other 2xx replies and for 422; every other status and any I/O or parsing failure is
     * thrown as MidtierServicesException.
     */
    private Object sendRequest(HttpMethod method, Uri serviceUri,
            Object data, Class<?> responseClass) {
        HttpURLConnection connection = null;
        SLog.d(LOG_TAG, "Outbound request: %s %s",
                method.toString().toUpperCase(), serviceUri.toString());
        try {
            // The Android Uri is turned into a java.net.URL; a malformed one ends in the
            // MalformedURLException branch below.
            URL serverUri = new URL(serviceUri.toString());
            connection =
                    HttpURLConnectionFactory.getInstance().open(serverUri);
            connection.setRequestMethod(
                    method.toString().toUpperCase());
            byte[] output = null;
            // Default for the request body; a VersionedAPIData annotation on the payload class
            // replaces it.
            String contentType = "application/json";
            if (data != null) {
                VersionedAPIData versionData =
                        data.getClass().getAnnotation(
                                VersionedAPIData.class
                        );
                if (versionData != null) {
                    contentType = versionData.contentType();
                }
                // The payload is serialized a second time just for this log line, separately from
                // the body written below.
                SLog.d(LOG_TAG, "JSON data for %s : %s",
                        data.getClass().getName(),
                        jsonHandler.toJson(data)
                );
                // The body is serialized into memory first so its exact byte length is known for
                // Content-Length before anything is written to the connection.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                OutputStreamWriter ow = new OutputStreamWriter(bos);
                jsonHandler.toJson(data, ow);
                ow.flush();
                output = bos.toByteArray();
                int length;
                if (output == null) {
                    length = 0;
                } else {
                    length = output.length;
                }
                SLog.d(LOG_TAG, "Content-Length: %d", length);
                // An empty body is still sent, with Content-Length 0 and output enabled.
                if (length == 0) {
                    SLog.d(LOG_TAG, "Empty content");
                }
                connection.setRequestProperty(
                        "Content-Length", Integer.toString(length));
                connection.setDoOutput(true);
            }
            // Accept is sent only when the response class carries a VersionedAPIData annotation;
            // input is enabled for any non-null response class.
            String accept = null;
            if (responseClass != null) {
                VersionedAPIData versionData = (VersionedAPIData)
                        responseClass.getAnnotation(
                                VersionedAPIData.class);
                if (versionData != null) {
                    accept = versionData.contentType();
                }
                connection.setDoInput(true);
            }
            // Only a warning; the request still goes out with whatever cookies are stored.
            if (!CookieManager.getInstance().acceptCookie()) {
                SLog.w(LOG_TAG, "Unable to accept session cookie.");
            }
            // Sends the cookies stored for this URL, including a session cookie saved from an
            // earlier response, which keeps the server session going.
            connection.setRequestProperty("Cookie",
                    CookieManager.getInstance().getCookie(
                            serverUri.toString()));
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("User-Agent", "SASCollector");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The body is written only after all request headers are set, because
            // HttpURLConnection rejects header changes once the output stream has been opened.
            if (output != null) {
                OutputStream os = connection.getOutputStream();
                os.write(output);
            }
            // Reading the status sends the request if it has not gone out yet and blocks until the
            // server replies.
            int status = connection.getResponseCode();
            SLog.d(LOG_TAG, "Response Code: %d", status);
            Set<Entry<String, List<String>>> headers =
                    connection.getHeaderFields().entrySet();
            for (Entry<String, List<String>> h : headers) {
                // Header names are compared exactly, so only the key spelled "Set-Cookie" is
                // scanned; each value in its list is a separate cookie.
                if ("Set-Cookie".equals(h.getKey())) {
                    Iterator<String> i = h.getValue().iterator();
                    while (i.hasNext()) {
                        String cookie = i.next();
                        // A session cookie value holds three dot-separated pieces: session id,
                        // idle timeout in minutes and maximum session time in minutes, for example
                        // "abc.30.480".
                        if (cookie.indexOf("_SI_M_SID") != -1) {
                            // Extract session id and timeouts from the session cookie
                            String[] parts = cookie.split(";");
                            if (parts != null) {
                                for (String part : parts) {
                                    // Only pieces with exactly one "=" are considered, so a bare
                                    // attribute such as Secure, or a value that itself contains
                                    // "=", is skipped.
                                    String[] partSet = part.split("=");
                                    SLog.d(LOG_TAG, "Part %s %d", part,
                                            partSet.length);
                                    if (partSet.length == 2) {
                                        // The name must match exactly, so an attribute piece with
                                        // a leading space never matches here.
                                        if ("_SI_M_SID".equals(partSet[0])) {
                                            String[] submetas;
                                            // dc6019c9.dfc6407692.w8bw87vp"
                                            submetas = partSet[1].split("\\.");
                                            SLog.d(LOG_TAG,
                                                    "Subpart %s %d",
                                                    partSet[1],
                                                    submetas.length);
                                            // With any count other than three nothing is updated
                                            // and the loop stops at the break below.
                                            if (submetas.length == 3) {
                                                // session id, session timeout and max session time in minutes
                                                try {
                                                    // The session id is stored before the numbers are
                                                    // parsed, so it is kept even when the timeout
                                                    // parsing fails.
                                                    InternalSingleton
                                                            .get()
                                                            .getSessionData()
                                                            .setCurrentSessionId(
                                                            submetas[0]);
                                                    String timeout = submetas[1];
                                                    String max = submetas[2];
                                                    // if " remove
                                                    if (timeout.endsWith("\"")) {
                                                        timeout = timeout
                                                                .substring(
                                                                        0,
                                                                        timeout.length() - 1
                                                                );
                                                    }
                                                    // if " remove
                                                    if (timeout.startsWith("\"")) {
                                                        timeout = timeout.substring(
                                                                1);
                                                    }
                                                    // if " remove
                                                    if (max.endsWith("\"")) {
                                                        max = max.substring(
                                                                0,
                                                                max.length() - 1
                                                        );
                                                    }
                                                    // if " remove
                                                    if (max.startsWith("\"")) {
                                                        max = max.substring(1);
                                                    }
                                                    // 60000L makes the product a long, so minutes become
                                                    // milliseconds without int overflow; "30" gives
                                                    // 1,800,000 and "480" gives 28,800,000.
                                                    long timeoutNumber =
                                                            Integer.parseInt(
                                                            timeout) * 60000L;
                                                    long maxNumber =
                                                            Integer.parseInt(
                                                            max) * 60000L;
                                                    SLog.d(LOG_TAG,
                                                            "Timeout update session: %d max: %d",
                                                            timeoutNumber,
                                                            maxNumber
                                                    );
                                                    // These static fields are read by the offline event
                                                    // code, so the server decides how long a session
                                                    // lasts on the device.
                                                    OfflineEventManager.sessionTimeout = timeoutNumber;
                                                    OfflineEventManager.sessionMax = maxNumber;
                                                    // Leaves the parts loop after a successful update;
                                                    // the break below also leaves it after a matching
                                                    // part whose value could not be used.
                                                    break;
                                                } catch (NumberFormatException ex) {
                                                    SLog.w(LOG_TAG,
                                                            "Error parsing session timeouts: " + ex.getMessage()
                                                    );
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Every Set-Cookie value is stored for the request URL, whether or not it
                        // is the session cookie.
                        SLog.d(LOG_TAG,
                                "Setting cookie %s %s",
                                serverUri.toString(), cookie
                        );
                        CookieManager.getInstance().setCookie(
                                serverUri.toString(), cookie
                        );
                    }
                }
            }
            // Get the content. Only a 2xx status has a body to read; for any other the status
            // alone decides below.
            try (InputStreamReader in = new
                    InputStreamReader(
                    status / 100 == 2 ? connection.getInputStream() : new ByteArrayInputStream(new byte[0])
            )) {
                // A 2xx reply with no response class falls through and the method returns null.
                if (status / 100 == 2) {
                    if (responseClass != null) {
                        return jsonHandler.fromJson(in, responseClass);
                    }
                } else {
                    // 422 triggers a collector shutdown and returns null to the caller instead of
                    // throwing.
                    if (status == 422) {
                        SLog.d(LOG_TAG, "Global shutdown signaled.");
                        SASCollector.getInstance().shutdown();
                    } else {
                        // 404 is thrown without an error log so callers such as getGeofences can
                        // treat it as "nothing found" by checking the code.
                        if (status == 404) {
                            ErrorData errorData = new ErrorData();
                            errorData.setCode(status);
                            MidtierServicesException e =
                                    new MidtierServicesException(errorData);
                            e.setUrl(serverUri.toString());
                            throw e;
                        } else {
                            SLog.e(LOG_TAG, "Unexpected status code from server: " +
                                    status);
                            ErrorData errorData = new ErrorData();
                            errorData.setCode(status);
                            MidtierServicesException e =
                                    new MidtierServicesException(errorData);
                            e.setUrl(serverUri.toString());
                            throw e;
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new MidtierServicesException(e);
        } catch (FileNotFoundException e) {
            MidtierServicesException ex = new MidtierServicesException(e);
            ErrorData errorData = ex.getErrorData();
            errorData.setCode(404);
            throw ex;
        } catch (SSLException e) {
            SLog.e(LOG_TAG, "SSLException (" + e +
                    ")in HTTPS comms: " + e.getMessage());
            SASCollector.getInstance().shutdown();
            throw new MidtierServicesException(e);
        } catch (MidtierServicesException e) {
            throw e;
        } catch (Exception e) {
            throw new MidtierServicesException(e);
        } finally {
            // Runs on every path, including the normal return of a parsed body, so the connection
            // is always released.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    SLog.e(LOG_TAG, "Error closing HTTP connection: " +
                            e.getMessage());
                }
            }
        }
        // Reached for a 2xx reply without a response class and for 422.
        return null;
    }

    /**
     * A null or blank tag server setting becomes an exception with code -1 rather than a
     * MalformedURLException.
     */
    private URL getTagServerUrl() throws MidtierServicesException {
        try {
            String baseUrl =
                    SASCollector.getInstance().getTagServer();
            if (baseUrl != null && baseUrl.trim().length() > 0) {
                SLog.d(LOG_TAG, "Using base server URL: " + baseUrl);
                return new URL(baseUrl);
            } else {
                ErrorData errorData = new ErrorData();
                errorData.setCode(-1);
                errorData.setMessage("Invalid tag server URL");
                errorData.setDetailedMessage(
                        "Invalid tag server URL (" + baseUrl + ")");
                throw new MidtierServicesException(errorData);
            }
        } catch (MalformedURLException e) {
            throw new MidtierServicesException(e);
        }
    }

    /**
     * Only the host part is needed, for the DNS check in checkConnection.
     */
    private String getTagServerHost() throws MidtierServicesException {
        return getTagServerUrl().getHost();
    }

    /**
     * Starts from the tag server base and appends each given value as a path segment; appendPath
     * encodes each segment, so values containing "/" stay one segment.
     */
    private Uri.Builder newTagServerUriBuilder(String... values) {
        Uri.Builder uriBuilder =
                Uri.parse(SASCollector.getInstance().getTagServer())
                .buildUpon();
        if (values != null) {
            for (String value : values) {
                uriBuilder.appendPath(value);
            }
        }
        return uriBuilder;
    }

    public static MidtierServices get() {
        if (instance == null) {
            instance = new MidtierServices();
        }
        return instance;
    }

    /**
     * Only resolves the tag server host by DNS, without any HTTP request; a resolution failure
     * returns false, while a missing or blank tag server setting throws.
     */
    public boolean checkConnection() throws MidtierServicesException {
        try {
            String serverHost = getTagServerHost();
            SLog.d(LOG_TAG, "Resolving host " + serverHost);
            InetAddress add = InetAddress.getByName(serverHost);
            SLog.d(LOG_TAG, "Resolved to " + add.getHostAddress());
            return true;
        } catch (IOException e) {
            SLog.i(LOG_TAG, "Connection unavailable: " +
                    e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Sends DELETE to device/tenant/deviceToken with no body and ignores any response.
     */
    public void detachIdentity(String deviceToken) {
        Uri greetingUri = newTagServerUriBuilder()
                .appendPath("device")
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(deviceToken).build();
        sendRequest(HttpMethod.DELETE, greetingUri, null, null);
    }

    /**
     * The path order is spots, tenant, type, size, spotId; a 422 reply yields null instead of a
     * redirect.
     */
    public AdRequestRedirect getAdRequestRedirect(String spotId, String type,
            String size) {
        Uri.Builder builder = newTagServerUriBuilder("spots");
        Uri uri = builder.appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(type)
                .appendPath(size)
                .appendPath(spotId).build();
        return (AdRequestRedirect) sendRequest(
                HttpMethod.GET, uri, null, AdRequestRedirect.class);
    }

    /**
     * Get geofence information for this location
     *
     * @param latitude Latitude
     * @param longitude Longitude
     * @return Geofence container, if nothing found, it will
     * return a container with a zero length array of regions.
     * @throws MidtierServicesException Exception
     */
    public GeofenceContainer getGeofences(double latitude,
            double longitude) throws MidtierServicesException {
        // Coordinates are sent as query parameters in Double.toString form, for example
        // latitude=51.5.
        Uri uri = newTagServerUriBuilder()
                .appendPath("geofences")
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(SASCollector.getInstance().getApplicationID())
                .appendQueryParameter("latitude",
                        Double.toString(latitude))
                .appendQueryParameter("longitude",
                        Double.toString(longitude)).build();
        GeofenceContainer container = null;
        try {
            container = (GeofenceContainer)sendRequest(
                    HttpMethod.GET, uri, null, GeofenceContainer.class);
        } catch (MidtierServicesException e) {
            // A 404 means no fences are registered, so an empty container is returned instead of
            // an error; any other failure is rethrown.
            if (e.getErrorData().getCode() == 404) {
                SLog.d(LOG_TAG, "No fences registered for tenant " +
                        SASCollector.getInstance().getTenantID() +
                        " application " +
                        SASCollector.getInstance().getApplicationID());
                container = new GeofenceContainer();
                container.setRegions(new SimpleGeofence[0]);
            } else {
                SLog.d(LOG_TAG, "Exception getting geofences: " +
                        e.getErrorData().getCode());
                throw e;
            }
        }
        return container;
    }

    /**
     * Checks only the local cookie store for the base URL, with no network call; true when the
     * stored cookies contain the session cookie name.
     */
    public boolean hasSession() {
        String serverUrl = newTagServerUriBuilder().toString();
        SLog.d(LOG_TAG, "Checking for cookie for URL " + serverUrl);
        final String value = CookieManager.getInstance().getCookie(serverUrl);
        boolean valueSessionFound = value != null && value.contains("_SI_M_SID");
        return valueSessionFound;
    }

    /**
     * Posts identityData to the same device/tenant/deviceToken path that detachIdentity deletes,
     * and expects no response body.
     */
    public void identity(String deviceToken, IdentityData identityData) {
        Uri identityUri = newTagServerUriBuilder()
                .appendPath("device")
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(deviceToken).build();
        sendRequest(HttpMethod.POST, identityUri, identityData,
                null);
    }

    /**
     * Wraps one event in a list so it uses the same endpoint and session tagging as postEvents.
     */
    public void postEvent(MobileEvent event) {
        EventList list = new EventList();
        list.add(event);
        postEvents(list);
    }

    /**
     * Events are posted to e/tenant in a single request.
     */
    public void postEvents(EventList eventList) {
        Uri eventUri = newTagServerUriBuilder("e")
                .appendPath(SASCollector.getInstance().getTenantID()).build();
        SessionData sessionData =
                InternalSingleton.get().getSessionData();
        // Only events without a session id get the current one; events that already have one keep
        // it, and the caller's event objects are changed in place.
        for (MobileEvent event : eventList) {
            if (event.getSessionId() == null) {
                event.setSessionId(sessionData.getCurrentSessionId());
            }
        }
        sendRequest(HttpMethod.POST, eventUri, eventList, null);
    }

    /**
     * Sends PUT to tokens/tenant/deviceToken; the token is prefixed with the platform, so token
     * "xyz" is sent as "Android-xyz".
     */
    public void updateToken(String deviceToken, String token,
            String applicationID) {
        TokenData tokenData = new TokenData();
        tokenData.setDeviceId(deviceToken);
        tokenData.setToken(String.format("%s-%s",
                "Android", token));
        tokenData.setAppId(applicationID);
        Uri tokenUri = newTagServerUriBuilder()
                .appendPath("tokens")
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(deviceToken).build();
        sendRequest(HttpMethod.PUT, tokenUri, tokenData, null);
    }
}
