/*
 * Refreshes the device's geofences around a location. It first stops any beacon scan. If Play
 * services are present, it fetches geofences near the location's latitude and longitude and hands
 * them to a new GeofenceManager. The regions and the bounding region are merged into one array,
 * and the bounding region gets the id INDEX. Any error is logged and swallowed.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.location.Location;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.List;

public class LoadGeofencesTask extends BaseSASCollectorTask {

    private final String logTag = LoadGeofencesTask.class.getSimpleName();

    private Location location;
    private Context context;

    public LoadGeofencesTask(Context context, Location location) {
        super();
        this.location = location;
        this.context = context;
    }

    @Override
    public void run() {

        MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();

        try {

            // Stop any existing beacon scan
            ((InternalSingleton)SASCollector.getInstance()).disableBeaconScan();

            // The beacon scan has already been stopped here, even when this check fails and no
            // fences are loaded.
            if( InternalSingleton.get().getAppEnvironment().hasPlayServices() ) {

                // location must be non-null; a null location throws here and ends in the catch
                // block.
                GeofenceContainer geofences = midtierServices.getGeofences(location.getLatitude(), location.getLongitude());

                if( geofences != null ) {
                    List<SimpleGeofence> simpleGeofences = new ArrayList<>();
                    // A null region list still lets the bounding region through. For example, 3
                    // regions plus a bounding region give 4 fences, and the last one has the id
                    // INDEX.
                    if( geofences.getRegions() != null ) {
                        for( SimpleGeofence geofence : geofences.getRegions() ) {
                            simpleGeofences.add(geofence);
                        }
                    }
                    // Set the INDEX id for the bounding box fence and add it to our list of active fences
                    if( geofences.getBoundingRegion() != null ) {
                        // The bounding region's id from the server is replaced with INDEX before
                        // the region is appended last.
                        geofences.getBoundingRegion().setId("INDEX");
                        simpleGeofences.add(geofences.getBoundingRegion());
                    }

                    // The whole list goes in one call; when both parts are null, the manager
                    // receives an empty array.
                    new GeofenceManager().setGeofences(context, simpleGeofences.toArray(new SimpleGeofence[0]));

                } else {
                    // A null container means the manager is never called, so this task leaves
                    // earlier geofences as they were.
                    SLog.d(logTag, "No geofences available for this app.");
                }
            }
            else {
                SLog.w(logTag, "Play services not available, geofences will not be queried.");
            }
        }
        catch (Throwable t) {
            SLog.e(logTag, "Error refreshing geofences: " + t.getLocalizedMessage());
            SLog.fullException(logTag,"Refreshing Geofences",t);
        }
    }

}
