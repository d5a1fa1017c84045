package dk.solnetra.drb.plain;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * default 3000)}, or what a user or the device does meanwhile:
 * {"page": URL} the newest overlay WebView navigates to URL; {"load": true} it loads the page the
 * app asked for; {"script": {"interface", "method", "argument"}} its page calls the app's JavaScript
 * interface; {"back": true} the Back key; {"tap": ID} a tap on the view or menu item with that
 * resource id name; {"install": PACKAGE} an app with a launcher activity is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Map<String, String> calls = new HashMap<>();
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
            String id = web.post(pluginId, method, step.optJSONObject("options"));
            calls.put(id, pluginId + "." + method);
            web.answerTo(id, step.optLong("wait", 3000));
        } else if (step.has("page")) {
            WebSide.navigate(web.overlay(), step.getString("page"));
        } else if (step.has("load")) {
            WebSide.load(web.overlay());
        } else if (step.has("script")) {
            JSONObject script = step.getJSONObject("script");
            WebSide.callInterface(web.overlay(), script.getString("interface"), script.getString("method"),
                script.getString("argument"));
        } else if (step.has("back")) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        } else if (step.has("tap")) {
            tap(step.getString("tap"));
        } else if (step.has("install")) {
            install(step.getString("install"));
        }
        web.settle(200);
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
            }
        }
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("started " + started.toUri(0));
        }
        WebView overlay = web.overlay();
        String url = overlay == null ? null : overlay.getUrl();
        if (url != null && !url.equals(overlayUrl)) {
            System.out.println("overlay at " + url);
        }
        overlayUrl = url;
    }
}
