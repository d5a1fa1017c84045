/*
 * Takes a one-time snapshot of what the host app and device provide. It checks Bluetooth and
 * internet permissions and whether the SDK's collector service resolves from the app's package. It
 * checks whether the Play Services location classes are present and the device reports Play
 * Services ready, and it sets Jetpack fragment and Gson flags. initialize runs every check against
 * the given Context and returns a new instance. The has methods only read the stored flags, so a
 * change made later shows only after initialize is called again.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.List;

public class AppEnvironment {

    public static final String TAG = AppEnvironment.class.getSimpleName();

    /**
     * Every flag starts false, and only initialize assigns them.
     */
    private boolean internetPermissions = false;
    private boolean bluetoothPermissions = false;
    private boolean locationPermissions = false;
    private boolean playServices = false;
    private boolean sdkIntentService = false;
    private boolean jetpackFragments = false;
    private boolean gsonAvailable = false;

    private AppEnvironment() {
        // Prevent external instances of this class
    }

    @SuppressWarnings("SyntheticAccessor")
    public static AppEnvironment initialize(Context context) {

        boolean hasBluetooth = false;
        boolean hasBluetoothAdmin = false;
        boolean hasInternetAccess = false;
        boolean hasSDKIntentService = false;

        AppEnvironment ae = new AppEnvironment();

        // Bluetooth proximity option
        hasBluetooth = (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
        hasBluetoothAdmin = (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED);
        // Both Bluetooth permissions must be granted; either one alone leaves the flag false.
        ae.bluetoothPermissions = (hasBluetooth && hasBluetoothAdmin);

        // Internet access to upload events
        hasInternetAccess = (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
        ae.internetPermissions = hasInternetAccess;

        // Service for processing events in the background
        Intent serviceIntent = new Intent(context, SASCollectorIntentService.class);
        // The intent names the service class explicitly, so a non-empty result means this app's
        // package resolves it. A null or empty list leaves the flag false.
        List<ResolveInfo> servicesList = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        hasSDKIntentService = (servicesList != null && servicesList.size() > 0);
        ae.sdkIntentService = hasSDKIntentService;

        // Play Services
        try {
            // This forces a compile error if you don't have Google Play Services library
            //noinspection unused
            int servicesVersionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            // This forces the runtime error if the location or geofencing libraries are not included
            Class<?> cls = Class.forName("com.google.android.gms.location.LocationServices");
            //noinspection ConstantConditions
            cls = Class.forName("com.google.android.gms.location.GeofencingClient");
            // This verifies that the device has Play Services configured & ready to use
            boolean servicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
            // This means we're done
            ae.playServices = servicesAvailable;
        } catch (ClassNotFoundException e) {
            // playServices keeps its false default when either location class cannot be loaded.
            SLog.d(AppEnvironment.TAG, "Play Services not available due to ClassNotFoundException: " + e.getLocalizedMessage());
        }

        // Logged before the Jetpack and Gson checks, so those two flags are not part of this line.
        SLog.d(AppEnvironment.TAG,
                "AppEnvironment initialized.  Internet=%s Bluetooth=%s Location=%s PlayServices=%s SDKIntentService=%s",
                ae.internetPermissions,
                ae.bluetoothPermissions,
                ae.locationPermissions,
                ae.playServices,
                ae.sdkIntentService);

        // Jetpack Support Library
        try {
            // The never-taken throw gives the try body a checked ClassNotFoundException, which
            // Java requires before it will compile the catch clause below.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Force a compile error if the Jetpack fragment library is missing
            final int dummy = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
            ae.jetpackFragments = true;
        } catch (ClassNotFoundException e) {
            SLog.d(AppEnvironment.TAG, "Jetpack fragments not available.");
            ae.jetpackFragments = false;
        }

        // Gson library availability
        try {
            // Same never-taken throw as above, here only so that the catch clause compiles.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            ae.gsonAvailable = true;
        } catch (ClassNotFoundException e) {
            SLog.d(AppEnvironment.TAG, "GsonBuilder class not available.");
        }

        return ae;
    }

    public boolean hasBluetoothPermissions() {
        return this.bluetoothPermissions;
    }

    public boolean hasGSONAvailable() {
        return this.gsonAvailable;
    }

    public boolean hasInternetPermissions() {
        return this.internetPermissions;
    }

    public boolean hasJetpackFragments() {
        return this.jetpackFragments;
    }

    public boolean hasPlayServices() {
        return this.playServices;
    }

    /**
     * Reports whether the collector service resolved when initialize ran.
     */
    @SuppressWarnings("unused")
    public boolean hasSDKIntentService() {
        return this.sdkIntentService;
    }

}
