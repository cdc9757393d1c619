/*
 * Handed to PlayServicesConnector.execute by LocationUpdateListener, which passes the same
 * listener object as both constructor arguments.
 */
package org.calvanix.autodonotdisturb.geofence;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import org.calvanix.autodonotdisturb.util2.Callback;

/**
 * Unregisters the given listener from the fused location provider once the client is passed to
 * accept.
 */
class RemoveUpdatesCallback implements Callback<GoogleApiClient> {
    final LocationUpdateListener updateListener;
    final LocationListener listener;

    RemoveUpdatesCallback(LocationUpdateListener locationUpdateListener, LocationListener listener) {
        this.updateListener=locationUpdateListener;
        this.listener=listener;
    }
    @Override
    public void accept(GoogleApiClient googleApiClient) {
        // Only the listener field is used for the removal.
        LocationServices.FusedLocationApi.removeLocationUpdates
                (googleApiClient, listener);
    }
}
