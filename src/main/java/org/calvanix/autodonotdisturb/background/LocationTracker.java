/*
 * Keeps a single process-wide tracker that registers one LocationListener with the fused location
 * API through the PlayServicesConnector that DNDService supplies. requestLocationUpdates and
 * removeLocationUpdates both run once the connector hands over a GoogleApiClient, and they set
 * locationActive from the result Status. TrackerCallback receives the fixes and writes them
 * through ProfileChecker.saveLastLocation, which then schedules a profile check. The static
 * client, the application context and the single callback are shared between the tracker and the
 * listener.
 */
package org.calvanix.autodonotdisturb.background;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.util2.Callback;
import org.calvanix.autodonotdisturb.util2.NoOpCallback;
import org.calvanix.autodonotdisturb.util2.PlayServicesConnector;

public class LocationTracker {
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * tracker.
     */
    private static volatile LocationTracker instance;
    /**
     * The client most recently handed over by the connector. A TrackerCallback compares its own
     * client with this one to detect that it belongs to an older connection.
     */
    private static GoogleApiClient locationClient;
    private final static Object lock = new Object();
    /**
     * Set by the constructor, so it is only filled once the first tracker has been created. The
     * listener uses it to read and write the stored location.
     */
    private static Context appContext;

    /**
     * Becomes true only when a request Status succeeds. It becomes false when a removal succeeds
     * or when isTracking finds the client missing or disconnected.
     */
    private volatile boolean locationActive = false;

    public static class TrackerCallback implements LocationListener {
        private GoogleApiClient activeClient;

        protected TrackerCallback() {
        }

        public void setClient(GoogleApiClient client) {
            activeClient = client;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (activeClient != null) {
                // A listener still attached to an older client unregisters itself from that client
                // and drops the fix.
                if (activeClient != locationClient) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(activeClient, this);
                    return;
                }
            }
            if (location == null) {
                return;
            }
            // A fix is stored only if nothing is stored yet or it is a significant move from the
            // stored one. Each store schedules a profile check about half a second later.
            LocationSnapshot lastLocation = ProfileChecker.loadLastLocation(appContext);
            if (lastLocation == null || ProfileChecker.isSignificantMove(location, lastLocation.toLocation())) {
                ProfileChecker.saveLastLocation(appContext, new LocationSnapshot(location, true));
            }
        }
    }

    /**
     * One listener per tracker, created lazily, so that the request and the removal pass the same
     * object. The fused API matches a removal to its request by that listener.
     */
    private TrackerCallback callback = null;
    private final Object callbackLock = new Object();

    private LocationTracker(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The context only matters on the first call, which creates the tracker. Later calls ignore
     * it.
     */
    public static LocationTracker getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance == null) {
                instance = new LocationTracker(context);
            }
        }
        return instance;
    }

    /**
     * Returns the same instance as getInstance.
     */
    public static LocationTracker getSharedInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance == null) {
                instance = new LocationTracker(context);
            }
        }
        return instance;
    }

    private TrackerCallback getCallback() {
        synchronized (callbackLock) {
            if (callback == null) {
                callback = new TrackerCallback();
            }
        }
        return callback;
    }

    public void startLocationUpdates(Context context) {
        requestLocationUpdates(context);
    }

    public void restartLocationUpdates(Context context) {
        requestLocationUpdates(context);
    }

    //Checks whether we think we are obtaining locations
    public boolean isTracking() {
        // This can only clear the flag. While the client is connected or connecting, the result is
        // whatever the last request or removal Status set.
        if (locationClient == null) {
            locationActive = false;
        } else if (!locationClient.isConnected() && !locationClient.isConnecting()) {
            locationActive = false;
        }
        return locationActive;
    }

    public void startTrackingIfNeeded(Context context) {
        if (!isTracking()) {
            requestLocationUpdates(context);
        }
    }

    protected void requestLocationUpdates(Context context) {
        // Without a connector nothing is requested and locationActive keeps its value.
        PlayServicesConnector connector = DNDService.getController();
        if (connector == null) {
            return;
        }
        connector.execute(DNDService.getServiceOrContext(context), new Callback<GoogleApiClient>() {
            @Override
            public void accept(GoogleApiClient googleApiClient) {
                // The client is recorded before the permission check, so a listener from an older
                // client still detects the change even when no request follows.
                LocationTracker.locationClient = googleApiClient;
                LocationRequest locationRequest = new LocationRequest();
                // Updates are asked for every 8 s and accepted as often as every 1 s.
                // PRIORITY_NO_POWER only passes on fixes that other requests cause, so this
                // tracker adds no location work of its own.
                locationRequest.setInterval(8000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                // Either fine or coarse permission is enough. If neither is granted the method
                // returns quietly and locationActive is left unchanged.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                TrackerCallback callback = getCallback();
                // Ties the listener to this client so that onLocationChanged can later tell
                // whether the client has been replaced.
                callback.setClient(googleApiClient);
                // Fixes are delivered on DNDService's looper rather than on the caller's thread.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, callback, DNDService.getLooper()).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            locationActive = true;
                        }
                    }
                });
            }
        }, new NoOpCallback());
    }

    public void stopTracking(Context context) {
        removeLocationUpdates(context);
    }

    protected void removeLocationUpdates(Context context) {
        PlayServicesConnector connector = DNDService.getController();
        if (connector == null) {
            return;
        }
        connector.execute(DNDService.getServiceOrContext(context), new Callback<GoogleApiClient>() {
            @Override
            public void accept(GoogleApiClient googleApiClient) {
                // Passes the same listener object that the request registered, which is what lets
                // the fused API find and remove it.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, getCallback()).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            locationActive = false;
                        }
                    }
                });
            }
        }, new NoOpCallback());

    }
}
