/*
 * Capacitor plugin that lets the web layer check whether another Android app is installed and
 * launch it, in both cases by the package name given in the call's target option. Both methods
 * reject before touching the package manager when that option is missing or empty.
 */
package dk.solnetra.drb.appswitch;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin
public class AppSwitch extends Plugin {

    private static String CALL_TARGET = "target";

    @PluginMethod()
    public void isAppAvailable(PluginCall call) {
        String target = call.getString(CALL_TARGET);
        if (target == null || target.length() == 0) {
            call.reject("No target specified");
            return;
        }

        boolean isAvailable = false;
        try {
            // getPackageInfo throws NameNotFoundException when no package has this name, which
            // skips the assignment and leaves the answer false.
            getActivity().getPackageManager().getPackageInfo(target, 0);
            isAvailable = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        JSObject ret = new JSObject();
        ret.put("appIsAvailable", isAvailable);
        call.resolve(ret);
    }

    @PluginMethod()
    public void startAppSwitch(PluginCall call) {

        String target = call.getString(CALL_TARGET);

        if (target == null || target.length() == 0) {
            call.reject("No target specified");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(target);
                // Clearing the flags drops any the launch intent came with; for a package with no
                // launcher activity the intent is null, this line throws, and the catch rejects
                // with the exception message.
                i.setFlags(0);
                startActivityForResult(call, i, 0);
            } catch (Exception ex) {
                call.reject(ex.getMessage());
            }
        });
    }
}
