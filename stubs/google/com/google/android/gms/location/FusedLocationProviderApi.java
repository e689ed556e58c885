// Stand-in for Google Play services' FusedLocationProviderApi: last location and updates, read
// from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The newest last known location of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = client.getContext().getSystemService(LocationManager.class);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /** Updates on the main thread at the request's interval, until the client disconnects. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = client.getContext().getSystemService(LocationManager.class);
        android.location.LocationListener updates = listener::onLocationChanged;
        manager.requestLocationUpdates(request.provider(), request.getInterval(), 0f, updates, Looper.getMainLooper());
        client.addDisconnectAction(() -> manager.removeUpdates(updates));
    }
}
