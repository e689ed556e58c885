// Stand-in for Google Play services' SettingsApi: checks that the providers the requests need are
// on; when one is off, the status can open the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = context.getSystemService(LocationManager.class);
        for (LocationRequest locationRequest : request.requests) {
            // Only one provider per request is checked here, picked by priority, while the real
            // check asks Google Play services.
            if (!manager.isProviderEnabled(locationRequest.provider())) {
                PendingIntent locationSettings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                Status status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, locationSettings);
                return new PendingResult<>(new LocationSettingsResult(status));
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS, null)));
    }
}
