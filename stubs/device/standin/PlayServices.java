/*
 * Shadows Play services availability and geofencing. The proxied client records each added fence
 * and its PendingIntent in two maps shared under the class lock. transition reads both back and
 * sends an intent carrying the transition, the parcelled fence and the location.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Google Play services on the device (Robolectric shadows, named in
 * robolectric.properties): it is available, and its geofencing keeps the fences that were added and
 * removed. {@link #transition} sends a fence's enter or exit to the PendingIntent it was added
 * with, as the device does when it crosses the fence.
 */
public final class PlayServices {
    private static final Map<String, Geofence> FENCES = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();

    private PlayServices() {
    }

    /** The ids of the fences registered now. */
    public static synchronized Set<String> fences() {
        return new TreeSet<>(FENCES.keySet());
    }

    /** The device restarts: Play services forgets every fence that was added. */
    @Resetter
    public static synchronized void reboot() {
        FENCES.clear();
        INTENTS.clear();
    }

    /** The device crosses fence id at where: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT. */
    public static void transition(Context context, String id, int transition, Location where) throws PendingIntent.CanceledException {
        Geofence fence;
        PendingIntent target;
        synchronized (PlayServices.class) {
            fence = FENCES.get(id);
            target = INTENTS.get(id);
        }
        if (fence == null) {
            throw new IllegalArgumentException("no fence " + id);
        }
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
        target.send(context, 0, event);
    }

    private static GeofencingClient client() {
        return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
                new Class<?>[] {GeofencingClient.class}, (proxy, method, args) -> {
                    synchronized (PlayServices.class) {
                        if (method.getName().equals("addGeofences")) {
                            for (Geofence fence : ((GeofencingRequest) args[0]).getGeofences()) {
                                FENCES.put(fence.getRequestId(), fence);
                                INTENTS.put(fence.getRequestId(), (PendingIntent) args[1]);
                            }
                        } else if (method.getName().equals("removeGeofences") && args[0] instanceof List) {
                            for (Object id : (List<?>) args[0]) {
                                FENCES.remove(id);
                                INTENTS.remove(id);
                            }
                        } else if (method.getName().equals("removeGeofences")) {
                            INTENTS.values().removeIf(args[0]::equals);
                            FENCES.keySet().retainAll(INTENTS.keySet());
                        } else {
                            return method.getName().equals("toString") ? "geofencing client" : null;
                        }
                        // Every add or remove succeeds at once in this stub, whereas Play services
                        // can fail them, for example past its limit of 100 fences per app.
                        return Tasks.forResult(null);
                    }
                });
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // This stub always reports success for any context, whereas Play services reports a
            // missing, outdated or disabled install.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(LocationServices.class)
    public static class Geofencing {
        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return client();
        }
    }
}
