package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

// NOTE: this class does not set the current activity; it only caches the data passed at launch in a static
//  registry keyed by an activity ID carried in the intent, so that the data is available across activity
//  lifecycles, for example when the activity is recreated.
abstract public class LaggingActivity extends Activity {
    // Registry for the opens, registry needs to survive the activity context that created all of it, so it
    //  is static
    private static Map<Integer, Object> activityRegistry = new HashMap<>();

    // This activity's ID
    private int activityId;

    // Counter for providing activity IDs for this activity
    private static int nextActivityId = 0;

    // For destruction and GC
    protected boolean softDestroy = false;

    /**
     * The int key is boxed to Integer, matching the boxing done by register.
     */
    private static Object getPending(int activityId) {
        return activityRegistry.get(activityId);
    }

    static private int register(Object callbacks) {
        // Ids count up from 0 and are never reused while the process lives. A new process starts
        // again at 0 with an empty registry.
        int activityId = nextActivityId++;
        activityRegistry.put(activityId, callbacks);
        return activityId;
    }

    static private void unregister(int activityId) {
        if (activityRegistry.get(activityId) != null) activityRegistry.remove(activityId);
    }

    protected static void start(Context context, Class activityClass, Object data) {
        // Only subclasses read ACTIVITY_ID and look up the registry, so any other class would
        // never receive the data.
        if (!LaggingActivity.class.isAssignableFrom(activityClass)) {
            throw new RuntimeException("LaggingActivity.start: activityClass must be a subclass of LaggingActivity.");
        }
        int activityId = register(data);
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("ACTIVITY_ID", activityId);
        context.startActivity(intent);
    }

    /**
     * Called from onCreate only when registered data was found, so retained is never null.
     */
    abstract void onLaunch(Bundle savedInstanceState, Object retained);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Look up the registered data by the activity ID from the intent; finish if there is none.
        activityId = getIntent().getIntExtra("ACTIVITY_ID", 0);
        Object retained = getPending(activityId);
        // In a new process the static registry is empty, so the activity finishes instead of
        // launching.
        if (retained == null) {
            finish();
        } else {
            onLaunch(savedInstanceState, retained);
        }
    }

    @Override
    protected void onDestroy() {
        // Keep the registered data when the activity may be recreated.
        if (!softDestroy) unregister(activityId);
        super.onDestroy();
    }

    // Mark that the activity may be recreated, so its registered data is kept.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a save made for a recreation (a configuration change) marks this instance as
        // soft-destroyed; a save on the way to the background does not.
        softDestroy = isChangingConfigurations();
    }

}
