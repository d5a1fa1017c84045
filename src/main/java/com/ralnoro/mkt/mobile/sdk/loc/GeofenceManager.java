/*
 * Keeps the current set of circular geofences in memory and as JSON under the "geofences" key of
 * the SDK's private SharedPreferences, and mirrors that set into the Play Services geofencing
 * client. setGeofences is the one place the set changes: clearGeofences passes an empty array and
 * restoreGeofences passes the stored set. When fences are loaded, setGeofences removes them from
 * the client by id, and only after that removal succeeds does it register the new set, replace the
 * array and rewrite the stored JSON. Transitions reach SASCollectorBroadcastReceiver through a
 * broadcast PendingIntent. getBeaconsForGeofence reads the same stored JSON when nothing is
 * loaded.
 */
package com.ralnoro.mkt.mobile.sdk.loc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.SASCollectorBroadcastReceiver;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager {
	public static final String TAG = "GeofenceManager";

	/**
	 * An empty array means nothing is loaded, which makes getBeaconsForGeofence and setGeofences
	 * fall back to the stored JSON.
	 */
	private SimpleGeofence[] geofences = new SimpleGeofence[0];
    private JsonHandler jsonHandler = new JsonHandler();

    /**
     * Create geofences in the Google Play Services client and
     * attach the receiver that will handle transition events.
     */
    @SuppressLint("MissingPermission")
	private void registerGeofences(final Context context, SimpleGeofence[] fences) {
    	SLog.d(TAG,"Registering " + fences.length + " regions.");
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Null when the option is not configured, in which case buildGeofence leaves the client's
        // default responsiveness in place.
        Integer responsiveness = InternalSingleton.get().getIntegerConfigurationOption("geofence.responsiveness",null);
        for (SimpleGeofence g : fences) {
            builder.addGeofence(buildGeofence(g,responsiveness));
        }

        // create GeofencingRequest from the builder, define the initial trigger,
        // and create a PendingIntent to handle messages from the API.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
       
		Intent intent = new Intent(context, SASCollectorBroadcastReceiver.class);
		intent.setAction(SASCollectorBroadcastReceiver.ACTION_GEOFENCE_TRANSITION);

		// Request code 0 with FLAG_UPDATE_CURRENT gives every registration the same PendingIntent,
		// so all fences report to one receiver; FLAG_MUTABLE lets the location service add the
		// transition details to the intent it fires.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		// Register the request with the API client
        GeofencingClient client = LocationServices.getGeofencingClient(context);
        // Completion is asynchronous and setGeofences records and stores the new set without
        // waiting for it, so a failed registration is only logged and the stored set still lists
        // those fences.
        client.addGeofences(builder.build(), pending).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                	if (task.getException()!=null)
                		SLog.e(TAG,"Error adding geofences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
                	else
                		SLog.e(TAG,"Error adding geofences.");
                } else
                	SLog.d(TAG, "Geofence registration complete.");
            }
        });
    }

	/** Create a GeoFence for use with the Google API */
    private Geofence buildGeofence(SimpleGeofence location, Integer responsiveness) {
    	Geofence.Builder builder = new Geofence.Builder();
        // The geofence id becomes the request id, which is what setGeofences later passes to
        // removeGeofences to take the fence out again.
        builder.setRequestId(location.getId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion( location.getLatitude(), location.getLongitude(), location.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE);
        // Null leaves the builder's default notification responsiveness.
        if (responsiveness != null)
            builder.setNotificationResponsiveness(responsiveness);

        return builder.build();
    }

    /** Remove all location messaging regions. */
	public void clearGeofences(final Context context) {
		// Going through setGeofences removes the fences from the client as well as deleting the
		// stored key, rather than just emptying the array.
		setGeofences(context, new SimpleGeofence[0]);		// empty array
	}

    /**
     * Returns the beacons of every loaded geofence whose id equals geofenceId, concatenated when
     * several share that id, or an empty list when none match or nothing is stored.
     */
    public List<SimpleBeacon> getBeaconsForGeofence(Context context, String geofenceId) {
    	List<SimpleBeacon> beacons = new ArrayList<SimpleBeacon>();
    	
		// read geofence set from storage if we have no geofences set
		if (geofences.length==0)
		{
			SharedPreferences p = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
			String gfJson = p.getString("geofences", null);
			if (gfJson!=null) {
				SimpleGeofence[] geofences = (SimpleGeofence[]) jsonHandler.fromJson(gfJson, SimpleGeofence[].class);
				if (geofences!=null) {
					this.geofences = geofences;
				}
			}
		} 
		
		for (SimpleGeofence g : geofences) {
			// Fences with a null beacon list are skipped.
			if (g.getBeacons()!=null && g.getId().equals(geofenceId)) {
				beacons.addAll(g.getBeacons());
			}
		}
		
    	return beacons;
    }

	/**
	 * If the application has been recreated, restore any pre-existing geofences from persistent storage.
	 */
	public void restoreGeofences(final Context context) {
		SharedPreferences p = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
		String gfJson = p.getString("geofences", null);
		if (gfJson!=null)
		{
			SimpleGeofence[] geofences = (SimpleGeofence[]) jsonHandler.fromJson(gfJson, SimpleGeofence[].class);
            // The stored set goes back through setGeofences, which loads it, removes those ids
            // from the client and registers them again; JSON that does not parse leaves everything
            // untouched.
            if (geofences!=null)
                setGeofences(context,geofences);
		}

	}

	/**
	 * Replace the existing set of geofences with the supplied set.
	 */
	public void setGeofences(final Context context, final SimpleGeofence[] fences) {
		AppEnvironment hasServices = InternalSingleton.get().getAppEnvironment();
		// Returns before reading or writing storage, so the in-memory array and the stored set
		// stay unchanged without Play Services.
		if (hasServices == null || !hasServices.hasPlayServices())
		{
			SLog.i(TAG,"Play services not available, unable to set geofences");
			return;
		}

		final SharedPreferences p = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        
    	// read the persisted geofence set if none are loaded
        if (geofences.length==0) {
			String gfJson = p.getString("geofences", null);
			if (gfJson!=null)
			{
				SimpleGeofence[] geofences = (SimpleGeofence[]) jsonHandler.fromJson(gfJson, SimpleGeofence[].class);
				if (geofences!=null) {
					SLog.d(TAG, "Read " + geofences.length + " fences from persistence.");
					this.geofences = geofences;
				}			
			} 
		}
        
		// Example: with A and B loaded and new fences {C}, ids A and B are removed first, then C
		// is registered and becomes the stored set; if removal fails, A and B stay loaded and
		// stored.
		if (geofences.length>0) {
			List<String> geofences_ids = new ArrayList<String>();
			for (SimpleGeofence g : geofences)
			{
				geofences_ids.add(g.getId());
			}

			SLog.d(TAG, "Removing " + geofences_ids.size() + " existing fences.");
			GeofencingClient client = LocationServices.getGeofencingClient(context);
			client.removeGeofences(geofences_ids).addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					if (task.isSuccessful()) {
						// existing fences were removed, register the new set
						GeofenceManager.this.geofences = new SimpleGeofence[0];
						SharedPreferences.Editor editor = p.edit();
						if (fences != null && fences.length>0)
						{
							GeofenceManager.this.registerGeofences(context,fences);
							GeofenceManager.this.geofences = fences;
							editor.putString("geofences", jsonHandler.toJson(GeofenceManager.this.geofences));
						}
						else
						{
							// persist geofences removed
							editor.remove("geofences");
							SLog.d(TAG,"List of new fences is empty.");
						}
						// apply writes in the background, so the stored JSON may lag the in-memory
						// array briefly.
						editor.apply();
					} else {
						if (task.getException()!=null)
	                		SLog.e(TAG,"Error clearing fences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
	                	else
	                		SLog.e(TAG,"Error clearing fences.");
					}
				}
			});
		}
		else {
			SLog.d(TAG, "No existing fences to remove.");
			// Nothing was loaded or stored, so there is nothing to remove from the client and the
			// new set is registered at once.
			this.geofences = new SimpleGeofence[0];
			SharedPreferences.Editor editor = p.edit();
			if (fences!=null && fences.length>0)
			{
				registerGeofences(context,fences);
				this.geofences = fences;
				editor.putString("geofences", jsonHandler.toJson(fences));
			}
			else {
				// persist geofences removed
				editor.remove("geofences");
				SLog.d(TAG,"List of new fences is empty.");
			}
			editor.apply();
		}
    }
    

}
