package com.ralnoro.mkt.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ActivityLifecycleCallback processing class that tracks the state of
 * the currently active activity for the SASCollector.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Tag used in logging calls.
     */
    private final String logTag = ActivityLifecycleListener.class.getSimpleName();

    /**
     * Boolean used to determine foreground state.
     */
    private boolean appFocused = true;

    /**
     * When set, the next activity start/stop is not counted.
     */
    private boolean ignoringReload = false;

    /**
     * Current count of activities that have been started.
     */
    private AtomicInteger foregroundCounter = new AtomicInteger();

    /**
     * Currently active activity.
     */
    private Activity currentActivity = null;

    /**
     * Constructor
     */
    public ActivityLifecycleListener(Context context){
    }

    /**
     * Helper function generates an app event from a notification intent.
     * @param event The event to track.
     * @param creativeId associated creative ID.
     * @param taskId associated task ID.
     * @param spotId associated spot ID.
     * @param uri associated URI, if any.
     */
    private void addNotificationEvent(String event, String creativeId, String taskId, String spotId, String uri){
        // Events with a null key are dropped with only a warning. Null attribute values are left
        // out of the map, so the map may be empty but is never null.
        if (event != null){
            Map<String, String> ea = new HashMap<String, String>();
            if (creativeId != null){
                ea.put("creative_id", creativeId);
            }
            if (taskId != null){
                ea.put("task_id", taskId);
            }
            if (spotId != null){
                ea.put("spot_id", spotId);
            }
            if (uri != null){
                ea.put("uri", uri);
            }
            InternalSingleton.get().addAppEventInternal(event, ea);
        } else {
            SLog.w(logTag,"No action event specified.");
        }
    }

    /**
     * Returns current activity.
     * @return current activity.
     */
    public Activity getCurrentActivity(){
        return currentActivity;
    }

    /**
     * Marks the next activity load to be ignored while the app is focused.
     */
    public void ignoreActivityReload(){
        // The flag is only armed while the app is focused. A request made while backgrounded has
        // no effect, and the next start is counted normally.
        if (appFocused){
            SLog.d(logTag,"Ignoring next activity load.");
            ignoringReload = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // See if this is create from a notification.
        SLog.d(logTag, "Activity created: %s", activity.getLocalClassName());
        Intent intent = activity.getIntent();
        // Only intents carrying a notification id count as a notification click-through. An
        // activity with no intent, or without that extra, records nothing.
        if (intent != null && intent.hasExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID)){
            SLog.d(logTag, "Notification click through Activity started for notification: " + intent.getIntExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID,0));
            // The action link extra becomes the "uri" attribute and the action event id becomes
            // the event key. A missing event id means no event is added.
            String actionIdentifier = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK);
            String action = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID);
            String creativeId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID);
            String taskId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID);
            String spotId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID);
            addNotificationEvent(action,creativeId,taskId,spotId,actionIdentifier);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        SLog.d(logTag, "Activity destroyed: %s", activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SLog.d(logTag, "Activity paused: %s", activity.getLocalClassName());
        // Issue event to mobile message helper.
        InternalSingleton.get().getMobileMessageHelper().notifyActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SLog.d(logTag, "Activity resumed: %s", activity.getLocalClassName());
        // Issue event to mobile message helper.
        InternalSingleton.get().getMobileMessageHelper().notifyActivityResume(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        SLog.d(logTag, "Activity save instance state: %s", activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The current activity is updated even when this start is skipped as a reload.
        currentActivity = activity;
        SLog.d(logTag,"Activity started: "+activity.getLocalClassName());
        // The reload flag is cleared only here. Any stop that arrives while it is still set is
        // also left uncounted.
        if (!ignoringReload) {
            int num = foregroundCounter.incrementAndGet();
            // A count going from 0 to 1 marks the move to the foreground. Focus is notified before
            // the "focus" event is added.
            if (num == 1) {
                // App has transitioned to foreground.
                InternalSingleton.get().notifyFocus(activity);
                appFocused = true;
                InternalSingleton.get().addAppEventInternal("focus", null);
            }
            SLog.d(logTag,"Foreground counter : "+foregroundCounter.get());
        } else {
            SLog.d(logTag,"Ignoring due to activity reload.");
            ignoringReload = false;
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        SLog.d(logTag, "Activity stopped: " + activity.getLocalClassName());
        if(!ignoringReload) {
            // The zero check short-circuits before the decrement, so the counter never goes below
            // 0. An unmatched stop still reports defocus: with a count of 1, a stop takes it to 0
            // and emits defocus; with a count of 0, it stays 0 and emits defocus again.
            if (foregroundCounter.get() == 0 ||
                    foregroundCounter.decrementAndGet() == 0) {
                // App has transitioned to background.
                currentActivity = null;
                appFocused = false;
                InternalSingleton.get().addAppEventInternal("defocus", null);
            }
            SLog.d(logTag, "Foreground counter : " + foregroundCounter.get());
        } else {
            SLog.d(logTag,"Ignoring due to activity reload.");
        }

    }

    /**
     * Sets the current foreground activity.
     * @param current The activity.
     * @param reset True if you want this to reset the foreground activity counters and mark as focused.
     */
    public void setCurrentActivity(Activity current, boolean reset){
        currentActivity = current;
        if (reset) {
            // Zeroing first makes the following start see 1 and emit focus. The exception is a
            // pending reload, which swallows the start and clears the flag.
            foregroundCounter.set(0);
            onActivityStarted(currentActivity);
        }
    }
}
