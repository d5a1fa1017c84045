package dk.solnetra.drb.plain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import standin.Device;
import standin.TagServer;

/**
 * Starts the app as the host does (MainActivity with its bridge and plugins, on a device set up by
 * standin.Device, with the stand-in tag server on 127.0.0.1, see TagServer.fromSettings) and plays
 * its web side: reads a JSON file of steps (-Dcalls=FILE, default
 * src/example/resources/calls.json), posts each plugin call to the bridge as the page does, and
 * prints every answer and event the app sends to the page, one per line.
 *
 * A step is a plugin call {"pluginId", "methodName", "options", "wait" (ms to wait for its answer,
 * default 3000)}, or what a user or the device does meanwhile. Calls are numbered from 1 in file
 * order (their callback ids); an option's string "${N.path}" stands for data.path of the answer to
 * call N (a dotted path; a number picks an array's item).
 * {"page": URL} the newest overlay WebView navigates to URL; {"load": true} it loads the page the
 * app asked for; {"script": {"interface", "method", "argument"}} its page calls the app's JavaScript
 * interface; {"back": true} the Back key; {"tap": ID} a tap on the view or menu item with that
 * resource id name; {"install": PACKAGE} an app with a launcher activity is installed;
 * {"permission": "grant" | "deny"} the system's permission dialog is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{(\\d+)\\.([^}]+)\\}");
    private final Map<String, String> calls = new HashMap<>();
    private final Map<String, JSONObject> answers = new HashMap<>();
    private Intent permissionDialog;
    private int denials;
    private byte[] posted;
    private MainActivity activity;
    private WebSide web;
    private String overlayUrl;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "src/example/resources/calls.json");
        TagServer server = TagServer.fromSettings();
        System.out.println("tag server at " + server.url());
        Device.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebSide(activity.getBridge());
        web.newScripts();
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < steps.length(); i++) {
            step(steps.getJSONObject(i));
            print();
        }
        web.settle(1000);
        print();
        server.stop();
    }

    private void step(JSONObject step) throws Exception {
        if (step.has("pluginId")) {
            String pluginId = step.getString("pluginId");
            String method = step.getString("methodName");
            String id = web.post(pluginId, method, (JSONObject) resolve(step.optJSONObject("options")));
            calls.put(id, pluginId + "." + method);
            web.answerTo(id, step.optLong("wait", 3000));
        } else if ((step.has("page") || step.has("load") || step.has("script")) && overlay() == null) {
            System.out.println("no overlay");
        } else if (step.has("page")) {
            WebSide.navigate(overlay(), step.getString("page"));
        } else if (step.has("load")) {
            WebSide.load(overlay());
        } else if (step.has("script")) {
            JSONObject script = step.getJSONObject("script");
            WebSide.callInterface(overlay(), script.getString("interface"), script.getString("method"),
                script.getString("argument"));
        } else if (step.has("back")) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        } else if (step.has("tap")) {
            tap(step.getString("tap"));
        } else if (step.has("install")) {
            install(step.getString("install"));
        } else if (step.has("permission")) {
            answerPermission("grant".equals(step.getString("permission")));
        }
        web.settle(200);
    }

    /** The newest overlay, waiting up to 5 s for the app to show one; null when none comes. */
    private WebView overlay() throws Exception {
        for (int i = 0; i < 250 && web.overlay() == null; i++) {
            Thread.sleep(20);
        }
        return web.overlay();
    }

    /** A copy of value in which each "${N.path}" in a string is data.path of the answer to call N. */
    private Object resolve(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, resolve(object.get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(resolve(((JSONArray) value).get(i)));
            }
            return copy;
        }
        if (!(value instanceof String)) {
            return value;
        }
        Matcher reference = REFERENCE.matcher((String) value);
        StringBuffer resolved = new StringBuffer();
        while (reference.find()) {
            JSONObject answer = answers.get(reference.group(1));
            Object found = answer == null ? null : answer.opt("data");
            for (String key : reference.group(2).split("\\.")) {
                found = found instanceof JSONArray ? ((JSONArray) found).opt(key.matches("\\d+") ? Integer.parseInt(key) : -1)
                    : found instanceof JSONObject ? ((JSONObject) found).opt(key) : null;
            }
            if (found == null) {
                System.out.println("no value for " + reference.group());
            }
            reference.appendReplacement(resolved, Matcher.quoteReplacement(found == null ? "" : found.toString()));
        }
        reference.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * Answers the open permission dialog as the system does, through the activity's result. A first
     * denial leaves the system asking for a rationale, a later one does not ("don't ask again").
     */
    private void answerPermission(boolean grant) {
        if (permissionDialog == null) {
            System.out.println("no permission request");
            return;
        }
        String[] permissions = permissionDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : permissions) {
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, denials == 0);
            }
        }
        denials += grant ? 0 : 1;
        Intent dialog = permissionDialog;
        permissionDialog = null;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Taps the view with that id in a dialog or the activity, or the toolbar menu item. */
    private void tap(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> roots = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                roots.add(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null) {
                view.performClick();
                return;
            }
            androidx.appcompat.widget.Toolbar toolbar = root.findViewById(R.id.toolbar);
            if (toolbar != null && toolbar.getMenu().findItem(id) != null) {
                toolbar.getMenu().performIdentifierAction(id, 0);
                return;
            }
        }
        System.out.println("no view " + idName);
    }

    private void install(String packageName) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /** Every answer and event the app has sent to the page since the last step, and what it started. */
    private void print() throws Exception {
        for (String script : web.newScripts()) {
            JSONObject answer = WebSide.answer(script);
            if (answer == null) {
                System.out.println("event " + script);
            } else {
                System.out.println(calls.getOrDefault(answer.optString("callbackId"), "?") + " " + answer);
                answers.putIfAbsent(answer.optString("callbackId"), answer);
            }
        }
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("started " + started.toUri(0));
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                permissionDialog = started;
            }
        }
        WebView overlay = web.overlay();
        String url = overlay == null ? null : overlay.getUrl();
        if (url != null && !url.equals(overlayUrl)) {
            System.out.println("overlay at " + url);
        }
        overlayUrl = url;
        byte[] body = overlay == null ? null : ((RecordingWebView) Shadow.extract(overlay)).getPostData();
        if (body != null && body != posted) {
            System.out.println("overlay POST " + url + " " + new String(body, StandardCharsets.UTF_8));
        }
        posted = body;
    }
}
