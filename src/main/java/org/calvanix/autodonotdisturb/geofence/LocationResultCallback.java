/*
 * Runs with a connected GoogleApiClient, reads the fused provider's last location and saves it
 * when it differs significantly from the location given at construction. It then decides whether
 * to start a new update request and at what priority. The static fields requestingUpdates,
 * activeListener and lastHighAccuracyRequest on AdaptiveGeofences are the state it shares with
 * other classes. This class sets them when it starts a request, LocationUpdateListener clears
 * requestingUpdates on a significant fix, and TimeoutTask clears both flags after five minutes if
 * its listener is still the active one.
 */
package org.calvanix.autodonotdisturb.geofence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.util2.Callback;
import org.calvanix.autodonotdisturb.util2.PlayServicesConnector;

/* Saves the last known fix and requests fresh location updates when it is missing or too old */
class LocationResultCallback implements Callback<GoogleApiClient> {
    final AdaptiveGeofences geofences;
    final Context context;
    final Location location;
    /**
     * When some location is known and this is below the configured maximum age, accept returns
     * before requesting updates.
     */
    final long maxAge;
    final PlayServicesConnector connector;
    /**
     * Its age decides whether updates are requested at balanced or high accuracy.
     */
    final LocationSnapshot snapshot;
    LocationResultCallback(AdaptiveGeofences geofences, Context context,
                           Location location, long maxAge, PlayServicesConnector connector,
                           LocationSnapshot lastSnapshot) {
        this.geofences=geofences;
        this.context=context;
        this.location=location;
        this.maxAge=maxAge;
        this.connector=connector;
        this.snapshot=lastSnapshot;
    }
    @Override
    public void accept(GoogleApiClient googleApiClient) {
        // Either permission is enough; the method only returns here when both fine and coarse
        // location are denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED) {
            Log.e("AutoDoNotDisturb", "Can't determine location as do not have permission to do so!");
            return;
        }
        Location result = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        // Saving the fix here means the listeners later compare new fixes against it.
        if (result != null && AdaptiveGeofences.isSignificantChange(result, location)) {
            ProfileChecker.saveLastLocation(context, new LocationSnapshot(result, true));
        }
        try {
            // If getMaxLocationAge throws, the trace is printed and the method carries on to the
            // freshness check below.
            if ((location != null || result != null) && maxAge < AdaptiveGeofences.getMaxLocationAge(context))
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        //skip when the last fix is still fresh enough or updates are already being requested
        if ((result != null && SystemClock.elapsedRealtime()
                - TimeUnit.MILLISECONDS.convert(result.getElapsedRealtimeNanos(),
                    TimeUnit.NANOSECONDS)
                <= AdaptiveGeofences.getMaxLocationAge(context)) || AdaptiveGeofences.requestingUpdates) {
            return;
        }
        // The listener keeps this callback so it can reach the context and connector when it stops
        // the updates.
        final LocationUpdateListener listener = new LocationUpdateListener(this);
        final LocationRequest request =
                new LocationRequest();
        // Asks for a fix every 60 s, and accepts them no more often than every 10 s.
        request.setInterval(1000 * 60);
        request.setFastestInterval(1000 * 10);
        //use high accuracy only when there is no recent fix and it has not been used for a while
        boolean isLongTimeSinceUse = SystemClock.elapsedRealtime() - AdaptiveGeofences.lastHighAccuracyRequest >
                1000L * 60 * 10;
        int accuracy;
        // Example: if getMaxLocationAge returned 300000, a snapshot up to 900000 ms old gives
        // balanced accuracy; an older snapshot gives high accuracy only when the last
        // high-accuracy request was over ten minutes ago, and a null snapshot always gives high
        // accuracy.
        if (snapshot != null
                && (SystemClock.elapsedRealtime() - snapshot.getElapsedMillis()
                <= AdaptiveGeofences.getMaxLocationAge(context)*3L
                || !isLongTimeSinceUse))
            accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        else {
            accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        if(accuracy == LocationRequest.PRIORITY_HIGH_ACCURACY)
            AdaptiveGeofences.lastHighAccuracyRequest = SystemClock.elapsedRealtime();
        request.setPriority(accuracy);
        request.setExpirationDuration(1000 * 60 * 5);
        // A new Timer is made for each request, and TimeoutTask cancels it after its single run;
        // its five-minute delay matches the request's expiration.
        Timer timer = new Timer();
        timer.schedule(new TimeoutTask(this, listener, timer), 1000 * 60* 5);
        // Example: if getCheckInterval returned 60000, the maximum wait is 119500 ms; any value
        // below 2750 falls to the 5000 ms floor.
        request.setMaxWaitTime
                (Math.max(5000L, AdaptiveGeofences.getCheckInterval(context) * 2L - 500L));
        // Set before the request is made, so another call that arrives meanwhile returns at the
        // freshness check instead of starting a second request.
        AdaptiveGeofences.requestingUpdates = true;
        AdaptiveGeofences.activeListener = listener;
        // Fixes are delivered on DNDService's looper.
        LocationServices.FusedLocationApi.requestLocationUpdates
                (googleApiClient, request, listener, DNDService.getLooper());
    }
}
