/*
 * Turns each geofence event into a profile check run on a background thread; the fence details
 * passed in are not read.
 */
package org.calvanix.autodonotdisturb.events;

import android.content.Context;

import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofences;

public class GeofenceEventHandler {
    private static final Object lock = new Object();

    public static void onGeofenceEvent(Context context, AdaptiveGeofences.GeofenceInfo fenceInfo) {
        //Do in background thread:
        ProfileChecker.runChecksInThread(context,false);
    }
}
