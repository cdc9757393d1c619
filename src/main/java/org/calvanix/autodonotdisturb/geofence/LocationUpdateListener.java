/*
 * Receives the fused updates that LocationResultCallback requested. On the first fix that differs
 * significantly from the stored snapshot, or when nothing is stored, it clears
 * AdaptiveGeofences.requestingUpdates and saves the fix. It then asks the connector to run
 * RemoveUpdatesCallback for itself. Fixes that are not significant are ignored, and updates keep
 * arriving.
 */
package org.calvanix.autodonotdisturb.geofence;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.util2.NoOpCallback;

class LocationUpdateListener implements LocationListener {
    final LocationResultCallback resultCallback;

    LocationUpdateListener(LocationResultCallback resultCallback) {
        this.resultCallback=resultCallback;
    }
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            boolean significant;
            if (ProfileChecker.loadLastLocation(resultCallback.context) == null)
                significant=true;
            else {
                significant = AdaptiveGeofences.isSignificantChange
                        (location, ProfileChecker.loadLastLocation(resultCallback.context).toLocation());
            }
            if (significant) {
                // Cleared before saving, so a later LocationResultCallback can start a new request
                // even if saving throws.
                AdaptiveGeofences.requestingUpdates = false;
                try {
                    // The removal that follows sits in a finally block, so it runs even if saving
                    // throws; it is skipped when the connector is null or destroyed, which leaves
                    // the request in place until its five-minute expiration.
                    ProfileChecker.saveLastLocation
                            (resultCallback.context, new LocationSnapshot(location, true));
                } finally {
                    //stop listening once a usable fix has arrived
                    if (resultCallback.connector != null &&
                            !resultCallback.connector.isDestroyed())
                        resultCallback.connector.execute
                                (DNDService.getServiceOrContext(resultCallback.context), new RemoveUpdatesCallback(this, this),
                                        new NoOpCallback());
                }
            }
        }
    }
}
