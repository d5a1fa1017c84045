package com.ralnoro.mkt.mobile.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class used to receive boot completed and geofence transition broadcasts.
 */
public class SASCollectorBroadcastReceiver extends BroadcastReceiver {

    /**
     * Tag provided to identify log entries.
     */
    private final String logTag = SASCollectorBroadcastReceiver.class.getSimpleName();

    /**
     * Action to use when a geofence transition occurs.
     */
    public static final String ACTION_GEOFENCE_TRANSITION = SASCollectorBroadcastReceiver.class.getName() + "_GEOFENCE_TRANSITION";

    /**
     * The context of the last received broadcast.
     */
    private Context appContext = null;

    /**
     * Shared preferences file used to track the currently entered geofence.
     */
    private SharedPreferences prefs = null;

    /**
     * Handles a geofence notification.
     * @param context The context.
     * @param geofencingEvent The event to handle.
     */
    private void handleGeofenceEvent(Context context, GeofencingEvent geofencingEvent){

        // Preferences are looked up on the first geofence event and kept for this receiver
        // instance.
        if (prefs == null) {
            prefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        }

        // Immediately stop scanning.
        InternalSingleton.get().disableBeaconScan();

        // One transition type applies to every fence that triggered in this event.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Get the geofences that were triggered. A single event can trigger
        // multiple geofences.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        GeofenceManager gfmgr = new GeofenceManager();

        if ( triggeringGeofences != null ) {
            for ( Geofence gf : triggeringGeofences ) {

                SLog.d(logTag,"Geofence transition: "+gf.getRequestId()+" "+geofenceTransition);
                // A fence with id "INDEX" never produces app events or callbacks. Leaving it
                // reloads fences around the triggering location; entering it is ignored.
                if(gf.getRequestId().equals("INDEX")) {
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        Location loc = geofencingEvent.getTriggeringLocation();
                        InternalSingleton.exec(new LoadGeofencesTask(InternalSingleton.get().getApplication(), loc));
                    }
                    continue;
                }

                String appEvent = null;
                switch (geofenceTransition) {
                    // Re-entering the fence already stored in preferences emits no app event. It
                    // still re-arms beacons and still fires the entered callback.
                    case Geofence.GEOFENCE_TRANSITION_ENTER:{
                        // Check current geofence in prefs.
                        String current = prefs.getString("current.fence", null);
                        // If we have entered this fence, ignore.
                        if ( (current != null) && (current.equals(gf.getRequestId())) ){
                            SLog.d(logTag,"Ignoring fence transition (%s) already in this fence.",gf.getRequestId());
                        }else {
                            // Record fence entry.
                            prefs.edit().putString("current.fence", gf.getRequestId()).apply();
                            appEvent = "enter_geofence";
                        }

                        // Beacon scanning was disabled at the top of the handler. It is enabled
                        // again only for a fence that has beacons, and only when Bluetooth
                        // permission is present.
                        List<SimpleBeacon> beacons = gfmgr.getBeaconsForGeofence(context, gf.getRequestId());
                        if ( (beacons != null) && (beacons.size() > 0) ){
                            // Enable beacon scan.

                            if (InternalSingleton.get().getAppEnvironment() != null &&
                                    InternalSingleton.get().getAppEnvironment().hasBluetoothPermissions()) {
                                ((InternalSingleton) SASCollector.getInstance()).enableBeaconScan(beacons, gf.getRequestId());
                            } else {
                                SLog.i(logTag, "App does not have bluetooth permissions, beacon scanning disabled.");
                            }
                        }else{
                            SLog.d(logTag,"No beacons registered for region: "+gf.getRequestId());
                        }

                        // If callback assigned, callback.
                        if(InternalSingleton.get().getGeofenceCallback() != null){
                            InternalSingleton.get().getGeofenceCallback().geofenceEntered(gf.getRequestId());
                        }

                    }break;
                    // Every exit clears the stored fence, whichever fence exits. A later entry to
                    // the same fence is then reported again.
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        // Erase fence tracking data.
                        prefs.edit().remove("current.fence").apply();

                        // If callback assigned, callback.
                        if(InternalSingleton.get().getGeofenceCallback() != null){
                            InternalSingleton.get().getGeofenceCallback().geofenceExited(gf.getRequestId());
                        }

                        appEvent = "exit_geofence";
                        break;
                    // Dwell and any other transition types produce no event and no callback.
                    default:{
                        SLog.d(logTag,"Discarding transition.");
                    }
                }

                // Only new entries and exits reach this point. Each sends one event carrying the
                // fence id.
                if(appEvent != null){
                    Map<String, String> appEventAttr = new HashMap<>();
                    appEventAttr.put("geofence_id",gf.getRequestId());
                    // Pump out app event.
                    InternalSingleton.get().addAppEventInternal(new SASCollectorEvent(appEvent, appEventAttr), MobileEvent.SessionIndicator.NO_NEW_SESSION);

                }

            }
        }
    }



    /**
     * Handles boot completed and geofence transition intents.
     * @param context The Context the broadcast is associated with.
     * @param intent An intent indicating an action that needs handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The context is kept in a field because the boot thread reads it after onReceive has
        // returned.
        appContext = context;

        // Path 1 : Boot complete from O/S.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SLog.d(logTag, "Boot Complete detected.");
            // onReceive runs on the main thread, so restoring geofences is moved onto a separate
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GeofenceManager gfm = new GeofenceManager();
                    gfm.restoreGeofences(appContext);
                }
            }).start();
        }else if(ACTION_GEOFENCE_TRANSITION.equals(intent.getAction())){
            // Handle geofence transition.
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // An event with an error is dropped before beacon scanning or stored fence state is
            // touched.
            if (geofencingEvent.hasError()) {
                SLog.e(logTag, "Error in geofencing event: " + geofencingEvent.getErrorCode());
                return;
            }
            handleGeofenceEvent(context,geofencingEvent);

        }else{
            // Any other action is only logged.
            SLog.w(logTag, "Unexpected intent action: " + intent.getAction());
        }

    }


}
