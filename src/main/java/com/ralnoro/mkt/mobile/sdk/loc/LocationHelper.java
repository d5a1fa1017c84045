/*
 * Fetches one device location per startup cycle and passes it on: a GPS fix under a minute old
 * goes straight to LoadGeofencesTask, a fresh and accurate network fix is sent to
 * SASCollectorIntentService, and otherwise a one-shot update from the best enabled provider is
 * delivered to that service through a PendingIntent. requestLocationUpdate guards the request with
 * its checks and the requestPending flag, and resetState re-arms the flag.
 */
package com.ralnoro.mkt.mobile.sdk.loc;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class LocationHelper {
	private static final String TAG = "LocationHelper";
	/**
	 * True until a request goes out; requestLocationUpdate clears it and resetState sets it again.
	 */
	private boolean requestPending = true;	// defer location updates until next initialize

	private void requestLocation(final Context context) {

		// attempt to get last known location from cache
		Context activity = InternalSingleton.get().getCurrentActivity();
		// With no current activity the check here is skipped, since requestLocationUpdate has
		// already checked the permission with checkCallingOrSelfPermission.
		boolean hasPermission = activity == null
				|| activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (hasPermission)
		{
			SLog.d(TAG,"Requesting location update via location manager.");
			final Intent intent = new Intent(context, SASCollectorIntentService.class);
			intent.setAction(SASCollectorIntentService.ACTION_LOCATION_UPDATE);

			// Acquire a reference to the system Location Manager
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// 60000 ms is one minute; a GPS fix taken 30 s ago is used directly.
			if (l!=null && (System.currentTimeMillis()-l.getTime() < 60000L)) {
				SLog.d(TAG,"Using cached GPS location: " +  l.getAccuracy());
				InternalSingleton.exec(new LoadGeofencesTask(context, l));
			} else {
    			l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    			// Network fixes also need accuracy under 50 m, so a 45 s old fix with 80 m
    			// accuracy falls through to a fresh request.
    			if (l!=null && (System.currentTimeMillis()-l.getTime() < 60000L) && l.getAccuracy() < 50f) {
					SLog.d(TAG,"Using cached Network location: " +  l.getAccuracy());
					intent.putExtra("location", l);
					context.startService(intent);
				} else {
                    Criteria criteria = new Criteria();
                    // Empty Criteria sets no requirements, and true limits the choice to enabled
                    // providers.
                    String provider = locationManager.getBestProvider(criteria,true);
                    if (provider!=null) {
						SLog.d(TAG,"Best provider is " + provider);
						// The same intent as the cached network path, so the service receives the
						// new fix under the same action.
						locationManager.requestSingleUpdate(criteria, PendingIntent.getService(context, 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
					} else
						SLog.w(TAG, "No location provider available.");
				}
			}
		}
		else
		{
			SLog.e(TAG,"Location permission not granted, unable request location update.");
		}
	}

	public void requestLocationUpdate(final Context context) {
    	
		if (context==null)
		{
			SLog.e(TAG,"Null context provided to requestLocationUpdate");
			return;
		}

    	if (requestPending==false)
    	{
    		SLog.d(TAG,"App is already resident, no location update.");		// app is already up and running
			return;
		}

    	if (!InternalSingleton.get().getAppEnvironment().hasSDKIntentService())
    	{
    		SLog.e(TAG,"SASCollectorIntentService is not registered, unable to request location update.");
			return;
		}

		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
		{
			SLog.e(TAG,"ACCESS_FINE_LOCATION permission is not granted, unable to request location update.");
			return;
		}

		// Cleared only after every check passes, so a call that failed a check can be retried.
		requestPending = false;	// only request a location update once per app startup wake cycle

  		requestLocation(context);
    }

    public void resetState() { requestPending = true; }
}
