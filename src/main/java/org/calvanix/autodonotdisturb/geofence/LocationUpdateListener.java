package org.calvanix.autodonotdisturb.geofence;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.util2.NoOpCallback;

/**
 * Takes the requested updates. The first fix that is significant against the saved last location
 * is saved and ends the request; when nothing is saved yet, any fix counts.
 */
class LocationUpdateListener implements LocationListener {
    final LocationResultCallback outer;

    LocationUpdateListener(LocationResultCallback resultCallback) {
        this.outer=resultCallback;
    }
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            boolean significant;
            if (ProfileChecker.loadLastLocation(outer.context) == null)
                significant=true;
            else {
                significant = AdaptiveGeofences.isSignificantChange
                        (location, ProfileChecker.loadLastLocation(outer.context).toLocation());
            }
            if (significant) {
                // Cleared before saving, so requests are not left blocked if the save throws.
                // Updates are removed in the finally block either way.
                AdaptiveGeofences.requestingUpdates = false;
                try {
                    ProfileChecker.saveLastLocation
                            (outer.context, new LocationSnapshot(location, true));
                } finally {
                    //stop listening once a usable fix has arrived
                    if (outer.connector != null &&
                            !outer.connector.isDestroyed())
                        outer.connector.execute
                                (DNDService.getServiceOrContext(outer.context), new RemoveUpdatesCallback(this, this),
                                        new NoOpCallback());
                }
            }
        }
    }
}
