/*
 * Takes fused-location fixes for one numbered request and acts only on fixes that moved
 * significantly from the stored snapshot, or on any fix when nothing is stored. Such a fix is
 * saved, checked against a static record of the last fix forwarded, and then passed with its fixId
 * to AdaptiveGeofences.onLocationFix. The static lastFixId and lastLocation pair is shared by
 * every instance, which lets a listener spot a fix that a listener for a different request already
 * forwarded. After release() every fix is ignored.
 */
package org.calvanix.autodonotdisturb.geofence;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;

/** Stores incoming fixes and passes new ones on to the adaptive geofences */
public class GeofenceLocationListener implements LocationListener {
    /**
     * Identifies the request this listener serves; it is forwarded with each fix and compared
     * against lastFixId.
     */
    private int fixId;
    private Context context;
    public GeofenceLocationListener(int fixId, Context context){
        this.fixId = fixId;
        // Keeps only the application context, so the listener does not keep the caller's Activity
        // or Service reachable.
        this.context = context.getApplicationContext();
    }
    public void release(){
        // From now on onLocationChanged does nothing, because it first checks that the context is
        // not null.
        this.context =null;
    }
    /**
     * Shared by all instances; -1 and null mean that no fix has been forwarded yet.
     */
    private static int lastFixId = -1;
    private static Location lastLocation = null;
    @Override
    public void onLocationChanged(Location location) {
        if (location != null && context != null) {
            boolean significant;
            LocationSnapshot storedLocation = ProfileChecker.loadLastLocation
                    (DNDService.getServiceOrContext(context));
            if (storedLocation == null)
                significant = true;
            else {
                significant = ProfileChecker.isSignificantMove
                        (location, storedLocation.toLocation());
            }
            if (significant) {
                // Saved before the duplicate check, so a fix that is then skipped as a duplicate
                // still replaces the stored snapshot.
                ProfileChecker.saveLastLocation
                        (DNDService.getServiceOrContext(context),
                                new LocationSnapshot
                                        (location, true));
                // Only applies when the previous fix came from a different request id. Example: if
                // request 1 forwarded a fix with accuracy 15 and request 2 gets the same
                // coordinates with accuracy 20, the fix is skipped; with accuracy 10 it is
                // forwarded.
                if(lastLocation!=null && lastFixId!=fixId){
                    if(location.getLatitude() == lastLocation.getLatitude()
                            && location.getLongitude() == lastLocation.getLongitude()
                            && location.getAccuracy() >= lastLocation.getAccuracy()) {
                        //trying to process same fix twice - skip
                        RollingLog.loadInstance(context).logMessage("Skipping over location fix as already been given it", true);
                        return;
                    }
                }
                // Recorded before forwarding, so the next listener compares against this fix.
                lastLocation=location;
                lastFixId=fixId;
                AdaptiveGeofences fences = AdaptiveGeofences.getInstance
                        (DNDService.getServiceOrContext(context));
                fences.onLocationFix
                        (DNDService.getServiceOrContext
                                (context), location, fixId);
            }
        }
    }
}
