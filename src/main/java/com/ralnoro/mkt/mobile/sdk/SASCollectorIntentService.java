/*
 * Dispatches intents sent to this background service by their action string, one at a time on the
 * IntentService worker thread. A location update starts a geofence load for the new position. A
 * new push message is parsed, tracked as a spot_change event and routed by its template to in-app
 * or notification display. An opened notification is tracked and then either brings the app to the
 * front or hands its link to the registered messaging delegate. Matching is by exact string, so
 * senders must build intents with the action and extra constants declared here; a geofence action
 * only logs an error, and unknown actions are ignored.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;
import com.ralnoro.mkt.mobile.sdk.iam.PushData;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.Map;

/** 
 * An IntentService that serves as a dispatcher for any Actions delivered 
 * via PendingIntent to the Android system.
 */
public class SASCollectorIntentService extends IntentService {
    
    public static final String TAG = SASCollectorIntentService.class.getSimpleName();
    
    /**
     * Built from the fully qualified class name, so the value is the package and class name
     * followed by ".geofenceTransition"; the push and notification keys below use only the simple
     * class name.
     */
    public static final String ACTION_GEOFENCE_TRANSITION = SASCollectorIntentService.class.getName() + ".geofenceTransition";
    public static final String ACTION_LOCATION_UPDATE = SASCollectorIntentService.class.getName() + ".locationUpdate";
    
    public static final String ACTION_NEW_PUSH_MESSAGE = SASCollectorIntentService.class.getSimpleName() + ".newPushMessage";
    public static final String ACTION_NOTIFICATION_OPENED = SASCollectorIntentService.class.getSimpleName() + ".notificationOpened";
    public static final String EXTRA_DEVICE_ID = SASCollectorIntentService.class.getSimpleName() + ".deviceID";
    public static final String EXTRA_PUSH_DATA = SASCollectorIntentService.class.getSimpleName() + ".pushData";
    public static final String EXTRA_PUSH_TOKEN = SASCollectorIntentService.class.getSimpleName() + ".pushToken";
    

    /**
     * These notification extra keys append their suffix with no separating dot, e.g.
     * SASCollectorIntentServicenotificationId, so whoever fills the intent must use these
     * constants rather than retyping the strings.
     */
    public static final String EXTRA_NOTIFICATION_ID = SASCollectorIntentService.class.getSimpleName() + "notificationId";
    public static final String EXTRA_NOTIFICATION_TASK_ID = SASCollectorIntentService.class.getSimpleName() + "notificationTaskId";
    public static final String EXTRA_NOTIFICATION_CREATIVE_ID = SASCollectorIntentService.class.getSimpleName() + "notificationCreativeId";
    public static final String EXTRA_NOTIFICATION_EVENT_ID = SASCollectorIntentService.class.getSimpleName() + "notificationEventId";
    public static final String EXTRA_NOTIFICATION_SPOT_ID = SASCollectorIntentService.class.getSimpleName() + "notificationSpotId";
    public static final String EXTRA_NOTIFICATION_ACTION_EVENT_ID = SASCollectorIntentService.class.getSimpleName() + "notificationActionEventId";
    public static final String EXTRA_NOTIFICATION_ACTION_LINK = SASCollectorIntentService.class.getSimpleName() + "notificationActionLink";
    
    /**
     * Loaded lazily on the first non-null intent and then kept for the life of this service
     * instance.
     */
    private SharedPreferences prefs = null;
    
    public SASCollectorIntentService() {
        // IntentService uses this name for its worker thread.
        super(SASCollectorIntentService.class.getSimpleName());
    }
    
    /**
     * Reads a position from the intent and, if one is found, runs a LoadGeofencesTask for it
     * through InternalSingleton with the application context; an intent carrying no position is
     * dropped without logging.
     */
    private void handleLocationUpdate(Intent intent) {
        
        Bundle extras = intent.getExtras();
        // KEY_LOCATION_CHANGED is the extra in which LocationManager puts the position when
        // updates are delivered through a PendingIntent.
        Location loc = (Location)extras.getParcelable(LocationManager.KEY_LOCATION_CHANGED);
        
        /*
         * Fall back to the LocationResult when the location extra is absent.
         */
        if(loc == null && LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            // getLastLocation gives the most recent of the locations in the result.
            loc = result.getLastLocation();
        }
        
        if(loc != null) {

            SLog.d(TAG, "Location update: " + loc);
            
            InternalSingleton.exec(
                    new LoadGeofencesTask(
                            InternalSingleton.get().getApplication(),
                            loc));
            
        }
        
    }
    
    private void handlePushData(String appData) {
        
        SLog.d(TAG, "Push data: " + appData);
        
        // A message that cannot be parsed, or one with no template, stops here with a log entry
        // and no tracking event.
        PushData pd = new JsonHandler().fromJson(appData, PushData.class);
        if(pd == null) {
            SLog.w(TAG, "Failed to parse PushData from mobile message.");
            return;
        }
        
        if (pd.template == null) {
            SLog.e(TAG, "No template specified on message.");
            return;
        }
        
        SLog.d(TAG, "Processing mobile message with template " + pd.template);
        // Spot ids join the application id and template with an underscore, e.g. application "abc"
        // and template "creative.pushNotification" give "abc_creative.pushNotification".
        String spotID = String.format("%s_%s", SASCollector.getInstance().getApplicationID(), pd.template);
        
        // Tracking event
        Map<String, String> params = new HashMap<String, String>();
        if (pd.creativeId != null) {
            params.put("creative_id", pd.creativeId);
        }
        if (pd.taskId != null) {
            params.put("task_id", pd.taskId);
        }
        params.put("spot_id", spotID);
        
        // Tracked before the template is checked, so a message with an unrecognized template still
        // records a spot_change.
        InternalSingleton.get().addAppEventInternal("spot_change", params);
        
        // The two in-app templates must match exactly, including case, and the helper receives the
        // raw JSON; the push template is matched ignoring case, and its helper receives the
        // tracking parameters, which include spot_id.
        if ("creative.mobileInAppMessage.large".equals(pd.template) || "creative.mobileInAppMessage.small".equals(pd.template)) {
            
            InternalSingleton.get().getMobileMessageHelper().handleInAppMessage(this, pd, appData);
                
        } else if ("creative.pushNotification".equalsIgnoreCase(pd.template)) {
            
            InternalSingleton.get().getMobileMessageHelper().handlePushNotification(this, pd, params);
                
        } else {
            SLog.w(TAG, "Unrecognized message template %s", pd.template);
        }
        
    }
    
    /**
     * Tracks the event named by actionEventId, adding only the identifiers and link that are
     * non-null, then either opens the app or passes the link on; the opening step runs even when
     * no event id is given.
     */
    private void handleNotificationOpened(String actionEventId, String creativeId, 
            String taskId, String spotId, String link) {
        if(actionEventId != null) {
            
            // Setup parameters for the tracked event.
            Map<String, String> params = new HashMap<String, String>();
            if (creativeId != null) {
                params.put("creative_id", creativeId);
            }
            if (taskId != null) {
                params.put("task_id", taskId);
            }

            if (spotId != null) {
                params.put("spot_id", spotId);
            }
            
            if (link != null) {
                params.put("uri", link);
            }
            
            InternalSingleton.get().addAppEventInternal(actionEventId, params);
        } else {
            SLog.w(TAG, "No action event specified.");
        }
        
        // A link that is only whitespace counts as missing, so the app is opened instead.
        if(link == null || link.trim().length() == 0) {
            /*
             * If no action specified, just ensure app is opened.
             */
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

            launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(launchIntent);
        } else {
            // With a link but no delegate registered, the link is not acted on; the tracking above
            // has already been recorded.
            if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
                SASCollector.getInstance().getMobileMessagingDelegate2().action(link, SASMobileMessagingDelegate2.SASMobileMessageType.PUSH_NOTIFICATION);
            }
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is tracked or dispatched for a null intent.
        if(intent == null) {
            SLog.w(TAG, "Discarding null intent");
            return;
        }

        SLog.d(TAG, "Handling action: " + intent.getAction());
        
        if(prefs == null) {
            prefs = getSharedPreferences(SASCollector.class.getName(), Context.MODE_PRIVATE);
        }
        
        String action = intent.getAction();
        // Geofence transitions are not processed in this service; such an intent is only logged as
        // an error.
        if(ACTION_GEOFENCE_TRANSITION.equals(action)) {
            SLog.e(TAG, "Unexpected geofence intent action.");
            
        } else if(ACTION_NEW_PUSH_MESSAGE.equals(action)) {
            String appData = intent.getStringExtra(EXTRA_PUSH_DATA);
            handlePushData(appData);
            
        } else if (ACTION_LOCATION_UPDATE.equals(action)) {
            handleLocationUpdate(intent);
            
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            String link = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_LINK);

            // Handle push notification track event, and any action links.
            handleNotificationOpened(
                    intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_EVENT_ID),
                    intent.getStringExtra(EXTRA_NOTIFICATION_CREATIVE_ID),
                    intent.getStringExtra(EXTRA_NOTIFICATION_TASK_ID),
                    intent.getStringExtra(EXTRA_NOTIFICATION_SPOT_ID),
                    link);
        }
    }
    
}
