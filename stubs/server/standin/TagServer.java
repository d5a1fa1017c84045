/*
 * Runs a MockWebServer whose dispatch is synchronized on the instance and routes each request by
 * method and path segments, returning 404 for anything it does not match. What it receives is
 * appended to lists that the accessors copy out. A device keeps its hex session id until it is
 * detached or until an event's flags attribute contains "ns". Geofence look-ups keep the fences
 * within 20 km by haversine distance and add a circle around the query point. That circle's radius
 * is the ceiling of the largest fence distance plus fence radius, so 12,000.4 m plus 500 m gives
 * 12,501.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the collector's tag server (and the ad server behind its spots), on 127.0.0.1: the
 * endpoints the SDK calls. It keeps the events, identities and tokens it receives (GET /record
 * shows them, and each request prints a line), gives each device a session through the
 * _SI_M_SID=id.timeoutMin.maxMin cookie (a new one when an event opens a session), and answers
 * the geofence and spot look-ups from the data it is started with.
 *
 * <pre>mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.TagServer \
 *     -Dtag.port=8787 -Dtag.fences=fences.json -Dtag.ads=ads/ -Dtag.files=files/</pre>
 *
 * fences.json: [{"id", "latitude", "longitude", "radius" (m), "beacons": [{"beaconUUID", ...}]}];
 * ads/SPOT.html: the ad page of each spot; files/: what GET /files/NAME serves (push graphics).
 */
public class TagServer extends Dispatcher {
    private static final double EARTH_RADIUS_M = 6_371_000;
    /** Fences within this distance of the device are "near". */
    private static final double NEAR_M = 20_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final MockWebServer server = new MockWebServer();
    private final JsonArray fences;
    private final Path ads;
    private final Path files;
    private final int timeoutMinutes;
    private final int maxMinutes;
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> identities = new ArrayList<>();
    private final List<JsonObject> tokens = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();

    public TagServer(int port, Path fencesFile, Path ads, Path files, int timeoutMinutes, int maxMinutes) throws IOException {
        this.fences = fencesFile == null ? new JsonArray()
                : JsonParser.parseString(new String(Files.readAllBytes(fencesFile), StandardCharsets.UTF_8)).getAsJsonArray();
        this.ads = ads;
        this.files = files;
        this.timeoutMinutes = timeoutMinutes;
        this.maxMinutes = maxMinutes;
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public static void main(String[] args) throws IOException {
        TagServer server = fromSettings();
        System.out.println("tag server at " + server.url());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    /** Started by the examples: settings tag.port (default 8787), tag.fences, tag.ads, tag.files. */
    public static TagServer fromSettings() throws IOException {
        return new TagServer(Integer.getInteger("tag.port", 8787), path(System.getProperty("tag.fences")),
                path(System.getProperty("tag.ads")), path(System.getProperty("tag.files")), 30, 240);
    }

    private static Path path(String name) {
        return name == null ? null : Paths.get(name);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JsonObject> identities() {
        return new ArrayList<>(identities);
    }

    public synchronized List<JsonObject> tokens() {
        return new ArrayList<>(tokens);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String method = request.getMethod();
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String body = request.getBody().readUtf8();
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/json");
        String first = path.get(0);
        if (method.equals("POST") && first.equals("e") && path.size() == 2) {
            String device = null;
            for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                JsonObject event = element.getAsJsonObject();
                event.addProperty("tenant", path.get(1));
                events.add(event);
                device = event.get("deviceId").getAsString();
                String flags = attribute(event, "flags");
                if (!sessions.containsKey(device) || (flags != null && flags.contains("ns"))) {
                    sessions.put(device, Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE));
                }
                System.out.println("TAG event " + event.get("eventType").getAsString() + " "
                        + event.get("eventAttributes") + " session " + sessions.get(device));
            }
            if (device != null) {
                response.addHeader("Set-Cookie", "_SI_M_SID=" + sessions.get(device) + "." + timeoutMinutes + "." + maxMinutes + "; Path=/");
            }
        } else if (first.equals("device") && path.size() == 3 && method.equals("POST")) {
            JsonObject identity = JsonParser.parseString(body).getAsJsonObject();
            identity.addProperty("tenant", path.get(1));
            identity.addProperty("deviceId", path.get(2));
            identities.add(identity);
            System.out.println("TAG identity " + identity.get("type") + "=" + identity.get("value") + " for " + path.get(2));
        } else if (first.equals("device") && path.size() == 3 && method.equals("DELETE")) {
            identities.removeIf(identity -> identity.get("deviceId").getAsString().equals(path.get(2)));
            sessions.remove(path.get(2));
            System.out.println("TAG identity detached from " + path.get(2));
        } else if (first.equals("tokens") && path.size() == 3 && method.equals("PUT")) {
            JsonObject token = JsonParser.parseString(body).getAsJsonObject();
            token.addProperty("tenant", path.get(1));
            tokens.add(token);
            System.out.println("TAG token " + token.get("token") + " for " + path.get(2));
        } else if (first.equals("geofences") && path.size() == 3 && method.equals("GET")) {
            JsonObject near = near(Double.parseDouble(url.queryParameter("latitude")), Double.parseDouble(url.queryParameter("longitude")));
            System.out.println("TAG geofences near " + url.query() + ": " + (near == null ? "none" : near.getAsJsonArray("regions").size()));
            return near == null ? response.setResponseCode(404) : response.setBody(near.toString());
        } else if (first.equals("spots") && path.size() == 5 && method.equals("GET")) {
            String spot = path.get(4);
            boolean known = ads != null && Files.exists(ads.resolve(spot + ".html"));
            System.out.println("TAG spot " + spot + (known ? "" : ": none"));
            if (!known) {
                return response.setResponseCode(404);
            }
            JsonObject redirect = new JsonObject();
            redirect.addProperty("url", url() + "/ads/" + spot + ".html");
            return response.setBody(redirect.toString());
        } else if ((first.equals("ads") || first.equals("files")) && path.size() == 2 && method.equals("GET")) {
            Path file = first.equals("ads") ? (ads == null ? null : ads.resolve(path.get(1))) : (files == null ? null : files.resolve(path.get(1)));
            try {
                if (file == null || !Files.isRegularFile(file)) {
                    return response.setResponseCode(404);
                }
                return response.setHeader("Content-Type", first.equals("ads") ? "text/html" : "application/octet-stream")
                        .setBody(new Buffer().write(Files.readAllBytes(file)));
            } catch (IOException e) {
                return response.setResponseCode(500);
            }
        } else if (first.equals("record") && method.equals("GET")) {
            Gson gson = new Gson();
            JsonObject record = new JsonObject();
            record.add("events", gson.toJsonTree(events));
            record.add("identities", gson.toJsonTree(identities));
            record.add("tokens", gson.toJsonTree(tokens));
            return response.setBody(record.toString());
        } else {
            return response.setResponseCode(404);
        }
        return response;
    }

    private static String attribute(JsonObject event, String name) {
        JsonObject attributes = event.getAsJsonObject("eventAttributes");
        return attributes == null || !attributes.has(name) ? null : attributes.get(name).getAsString();
    }

    /**
     * The fences within NEAR_M of the point, and the bounding region: a circle around the point
     * that holds all of them, named INDEX. Null when none is near.
     */
    private JsonObject near(double latitude, double longitude) {
        JsonArray regions = new JsonArray();
        double reach = 0;
        for (JsonElement element : fences) {
            JsonObject fence = element.getAsJsonObject();
            double distance = distance(latitude, longitude, fence.get("latitude").getAsDouble(), fence.get("longitude").getAsDouble());
            if (distance <= NEAR_M) {
                regions.add(fence);
                reach = Math.max(reach, distance + fence.get("radius").getAsDouble());
            }
        }
        if (regions.size() == 0) {
            return null;
        }
        JsonObject bounding = new JsonObject();
        bounding.addProperty("id", "INDEX");
        bounding.addProperty("latitude", latitude);
        bounding.addProperty("longitude", longitude);
        bounding.addProperty("radius", Math.ceil(reach));
        JsonObject container = new JsonObject();
        container.add("regions", regions);
        container.add("boundingRegion", bounding);
        return container;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
