/*
 * Keeps a persisted set of circular fences, each tied to a profile and condition, and tracks
 * whether the device's fix lies inside each one. updateGeofences runs after each profile check and
 * checkLocation runs on a timer. Both evaluate the fix stored by ProfileChecker, then log and
 * raise a geofence event for every fence whose inside flag flipped. While at least one fence
 * exists, a balanced-power update request stays open through the service's Play-services
 * connector; fixes handed to onLocationFix are evaluated the same way. When the last fence goes,
 * the request is removed. The instance monitor guards the fence maps, and they are saved after
 * each change.
 */
package org.calvanix.autodonotdisturb.geofence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.events.GeofenceEventHandler;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.ProfileAndActivationCondition;
import org.calvanix.autodonotdisturb.util2.Callback;
import org.calvanix.autodonotdisturb.util2.NoOpCallback;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;
import org.calvanix.autodonotdisturb.util2.PlayServicesConnector;
import org.calvanix.autodonotdisturb.util2.Preferences;

/**
 * Persisted singleton holding a geofence for each location condition whose region is near the
 * device, with the profile it belongs to. Fixes are checked against the fences here; a fix that
 * takes the device into or out of a fence raises a geofence event. While any fence exists,
 * location updates are requested at the location task interval, so the device is followed closely
 * only when it is near a region.
 */
public class AdaptiveGeofences extends PersistentSettings {

    /**
     * Volatile because getInstance reads it outside the lock.
     */
    private static volatile AdaptiveGeofences instance;
    /**
     * Guards only the creation of the instance, not the fence maps.
     */
    private static final Object lock = new Object();

    /**
     * Smallest distance, in metres, that counts as a move whatever the accuracy of the fix.
     */
    private static final float MIN_MOVE_DISTANCE = 25;
    /**
     * A fix this much newer than the stored one (300000 ms, five minutes) replaces it even without
     * a move, so a device that stays put still gets a fresh stored fix.
     */
    private static final long MIN_REFRESH_AGE = 1000 * 60 * 5;

    /**
     * True while a one-shot update request of LocationResultCallback is in flight.
     */
    static volatile boolean requestingUpdates = false;
    /**
     * Elapsed realtime of the last high-accuracy request.
     */
    static long lastHighAccuracyRequest = 0;
    /**
     * Listener of the one-shot update request in flight, if any.
     */
    static LocationListener activeListener = null;

    /**
     * Registered fences by fence id.
     */
    @SerializedName("geofences")
    @Persisted(key = "AdaptiveGeofences.geofences")
    private Map<String, GeofenceInfo> geofences = new HashMap<>();
    /**
     * The profile and condition each fence was registered for, by fence id.
     */
    @SerializedName("nearbyProfiles")
    @Persisted(key = "AdaptiveGeofences.nearbyProfiles")
    private Map<String, ProfileAndActivationCondition> nearbyProfiles = new HashMap<>();

    /**
     * Listener of the running update request for the fences, and the connector it was made
     * through. Not persisted: after a restart the next update requests again.
     */
    private transient GeofenceLocationListener fixListener = null;
    private transient PlayServicesConnector fixConnector = null;
    /**
     * Raised for each new update request and handed to that request's listener, so every listener
     * carries a distinct number.
     */
    private transient int fixId = 0;

    private AdaptiveGeofences(Context context) {
        super(context);
    }

    /**
     * Loads on the calling thread, so the fences are there once this returns.
     */
    public static AdaptiveGeofences getInstance(Context context) {
        // Fast path without the lock. An existing instance whose state is not loaded is loaded
        // before it is returned.
        if (instance != null) {
            if (!instance.isLoaded()) instance.load();
            return instance;
        }
        // Checked again under the lock, so two threads racing past the fast path create only one
        // instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new AdaptiveGeofences(context);
                instance.load();
            }
        }
        return instance;
    }

    @Override
    public String getPreferencesName(Context context) {
        return context.getString(R.string.p5);
    }

    @Override
    public void onLoaded() {
        // A stored null leaves the maps null.
        if (geofences == null) geofences = new HashMap<>();
        if (nearbyProfiles == null) nearbyProfiles = new HashMap<>();
    }

    /**
     * A move counts when it is larger than the new fix's own uncertainty (and at least
     * MIN_MOVE_DISTANCE), so jitter within the accuracy radius is not taken for movement. Without a
     * last fix any fix counts.
     */
    public static boolean isSignificantMove(final Location newLocation, final Location lastLocation) {
        // A missing new fix is never a move, even without a last fix.
        if (newLocation == null) return false;
        if (lastLocation == null) return true;
        // Example: with 40 m accuracy the margin is 40, so a fix 30 m away is not a move. With 10
        // m accuracy the margin is the 25 m floor, so the same 30 m is a move.
        float margin = Math.max(MIN_MOVE_DISTANCE, newLocation.hasAccuracy() ? newLocation.getAccuracy() : 0);
        return newLocation.distanceTo(lastLocation) > margin;
    }

    /**
     * A significant move, or a fix more than MIN_REFRESH_AGE newer than the last one.
     */
    public static boolean isSignificantChange(final Location newLocation, final Location lastLocation) {
        if (isSignificantMove(newLocation, lastLocation)) return true;
        // Uses elapsed realtime, which a wall-clock change does not affect. Example: a fix 301000
        // ms newer than the last gives 301000 > 300000, so it is a change.
        long newTime = TimeUnit.MILLISECONDS.convert(newLocation.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        long lastTime = TimeUnit.MILLISECONDS.convert(lastLocation.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        return newTime - lastTime > MIN_REFRESH_AGE;
    }

    /**
     * A stored fix older than this is refreshed.
     */
    public static long getMaxLocationAge(Context context) {
        return Preferences.getBackgroundLocationExpiry(context);
    }

    /**
     * Interval of the location updates requested for the fences.
     */
    public static long getCheckInterval(Context context) {
        return Preferences.getLocationTaskInterval(context);
    }

    public synchronized GeofenceInfo getGeofenceInfo(String fenceId) {
        return geofences.get(fenceId);
    }

    public synchronized boolean hasGeofence(String fenceId) {
        return geofences.containsKey(fenceId);
    }

    public synchronized Collection<GeofenceInfo> getGeofences() {
        // A copy, so callers can iterate without the lock and later map edits don't reach them.
        return new ArrayList<>(geofences.values());
    }

    /**
     * The profiles (with their conditions) that have a registered fence.
     */
    public synchronized Collection<ProfileAndActivationCondition> getNearbyProfiles() {
        return new ArrayList<>(nearbyProfiles.values());
    }

    /**
     * A new fence starts outside. The next evaluation of the stored fix, at the end of the running
     * check, moves it inside when the device is there and raises the event that rechecks.
     */
    public synchronized void addGeofence(Context context, GeoFence fence, ProfileAndActivationCondition profileCondition) {
        // A copy of the centre, so a later edit of the region is seen as a change of the fence.
        LocationSnapshot center = fence.getLocation() == null ? null : fence.getLocation().clone();
        // An id that is already registered is replaced by a fresh entry whose inside flag is
        // false. The next evaluation can therefore raise an entry event for it again.
        geofences.put(fence.getFenceId(), new GeofenceInfo(fence.getFenceId(), center, fence.getRadius()));
        nearbyProfiles.put(fence.getFenceId(), profileCondition);
        save();
    }

    public synchronized void removeGeofence(String id) {
        // An unknown id changes nothing but is still saved.
        geofences.remove(id);
        nearbyProfiles.remove(id);
        save();
    }

    /**
     * Makes sure the stored fix is fresh: asks the service's connector for the last fix and, when
     * that is too old as well, for new updates. Returns at once; a new fix is stored when it comes.
     */
    public void refreshLocation(Context context) {
        PlayServicesConnector connector = DNDService.getController();
        // Without a live service connector the stored fix is left as it is.
        if (connector == null || connector.isDestroyed()) {
            return;
        }
        requestFreshFix(context, connector);
    }

    /**
     * Run every five minutes by AdaptiveGeofencesBGTask. Far from every fence there is nothing to
     * follow closely (the profile checks refresh the fix themselves); near one, the fix is
     * refreshed and the fences are evaluated again.
     */
    public void checkLocation(Context context, PlayServicesConnector connector) {
        synchronized (this) {
            // The monitor is held only for this test; the refresh and evaluation below take it
            // themselves where needed.
            if (geofences.isEmpty()) return;
        }
        // The refresh returns before any new fix arrives, so the evaluation below uses the fix
        // stored before this call.
        requestFreshFix(context, connector);
        updateGeofences(context, connector);
    }

    /**
     * Run at the end of each profile check: evaluates the fences against the stored fix, then
     * starts or stops the update request for the fences.
     */
    public void updateGeofences(Context context, PlayServicesConnector connector) {
        LocationSnapshot last = ProfileChecker.loadLastLocation(context);
        // Events are raised after evaluate returns, so the handlers run without this instance's
        // monitor held.
        raiseEvents(context, evaluate(last == null ? null : last.toLocation()));
        updateFixRequests(context, connector);
    }

    /**
     * A new fix from a GeofenceLocationListener.
     */
    public void onLocationFix(Context context, Location location, int fixId) {
        raiseEvents(context, evaluate(location));
    }

    private void requestFreshFix(Context context, PlayServicesConnector connector) {
        LocationSnapshot last = ProfileChecker.loadLastLocation(context);
        // A fix of unknown time counts as too old.
        long age = (last == null || last.getElapsedMillis() < 0) ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - last.getElapsedMillis();
        // The callback gets the stored fix, its age and the connector, and decides what to
        // request. A failed connection does nothing. Example age: stored at 120000 ms elapsed and
        // now 420000 gives 300000.
        connector.execute(DNDService.getServiceOrContext(context),
                new LocationResultCallback(this, context, last == null ? null : last.toLocation(), age, connector, last),
                new NoOpCallback());
    }

    /**
     * Sets each fence's inside flag from the fix and returns the fences whose flag changed.
     */
    private synchronized List<GeofenceInfo> evaluate(Location location) {
        List<GeofenceInfo> changed = new ArrayList<>();
        if (location == null) {
            return changed;
        }
        for (GeofenceInfo info : geofences.values()) {
            // A fence without a centre is skipped and keeps its flag.
            if (info.getLocation() == null) {
                continue;
            }
            // A fix exactly on the boundary counts as inside. Example: radius 100 and distance 100
            // gives inside.
            boolean inside = location.distanceTo(info.getLocation().toLocation()) <= info.getRadius();
            if (inside != info.isInside()) {
                // Changes the object held in the map, so the save below stores the new flag.
                info.inside = inside;
                changed.add(info);
            }
        }
        if (!changed.isEmpty()) {
            // Saved only when a flag flipped.
            save();
        }
        return changed;
    }

    private void raiseEvents(Context context, List<GeofenceInfo> changed) {
        for (GeofenceInfo info : changed) {
            // One log line, then one event per flipped fence, in the map's iteration order.
            RollingLog.loadInstance(context).logMessage((info.isInside() ? "Entered geofence " : "Left geofence ") + info.getId(), true);
            GeofenceEventHandler.onGeofenceEvent(context, info);
        }
    }

    /**
     * Requests updates while any fence exists, and removes them when none is left. A request made
     * through a connector that has since been replaced is made again through the new one.
     */
    private synchronized void updateFixRequests(final Context context, PlayServicesConnector connector) {
        if (geofences.isEmpty()) {
            stopFixRequests(context);
            return;
        }
        // A request already made through this connector is kept. An interval preference changed
        // meanwhile is therefore not applied while it stands.
        if (fixListener != null && fixConnector == connector) {
            return;
        }
        // The old request is removed first, so at most one listener is registered at a time.
        stopFixRequests(context);
        if (connector == null || connector.isDestroyed()) {
            return;
        }
        fixId++;
        final GeofenceLocationListener listener = new GeofenceLocationListener(fixId, context);
        // Read now and captured; later preference changes don't reach this request.
        final long interval = getCheckInterval(context);
        // Recorded before the request is issued, so a call arriving meanwhile sees it as pending
        // and does not request twice.
        fixListener = listener;
        fixConnector = connector;
        connector.execute(DNDService.getServiceOrContext(context), new Callback<GoogleApiClient>() {
            @Override
            public void accept(GoogleApiClient googleApiClient) {
                // Without either location permission nothing is requested. fixListener stays set,
                // so no new attempt is made until the connector changes or the fences are emptied.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                LocationRequest request = new LocationRequest();
                request.setInterval(interval);
                // Example: an interval of 600000 ms accepts fixes as often as every 300000 ms.
                request.setFastestInterval(interval / 2);
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, listener, DNDService.getLooper());
            }
        }, new Callback<Void>() {
            @Override
            public void accept(Void in) {
                // Not requested: the next update tries again.
                synchronized (AdaptiveGeofences.this) {
                    // Cleared only if still the current listener, so a late failure of an older
                    // request does not drop a newer one.
                    if (fixListener == listener) {
                        listener.release();
                        fixListener = null;
                        fixConnector = null;
                    }
                }
            }
        });
    }

    /**
     * Called with the monitor held by updateFixRequests. The fields are cleared before the removal
     * is sent, so a new request can be recorded at once.
     */
    private void stopFixRequests(Context context) {
        final GeofenceLocationListener listener = fixListener;
        final PlayServicesConnector connector = fixConnector;
        fixListener = null;
        fixConnector = null;
        if (listener == null) {
            return;
        }
        listener.release();
        // Through a destroyed connector the removal is not sent; only the listener is released.
        if (connector != null && !connector.isDestroyed()) {
            connector.execute(DNDService.getServiceOrContext(context), new Callback<GoogleApiClient>() {
                @Override
                public void accept(GoogleApiClient googleApiClient) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, listener);
                }
            }, new NoOpCallback());
        }
    }

    /**
     * One registered fence and whether the device is inside it.
     */
    public static class GeofenceInfo {
        /**
         * Stored under these names by Gson with the fence map, so inside flags survive a restart
         * and a reload raises no events by itself.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("location")
        private LocationSnapshot location;
        @SerializedName("radius")
        private float radius;
        @SerializedName("inside")
        private boolean inside = false;

        /**
         * Starts outside; see addGeofence.
         */
        GeofenceInfo(String id, LocationSnapshot location, float radius) {
            this.id = id;
            this.location = location;
            this.radius = radius;
        }

        public String getId() {
            return id;
        }

        public LocationSnapshot getLocation() {
            return location;
        }

        public float getRadius() {
            return radius;
        }

        public boolean isInside() {
            return inside;
        }
    }
}
