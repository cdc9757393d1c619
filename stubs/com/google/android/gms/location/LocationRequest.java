// Stand-in for play-services-location's LocationRequest: the settings of a location request, which
// the stand-in fused provider (LocationManagerRelay) turns into android.location.LocationManager
// requests. Defaults as documented: balanced power, one hour interval, no expiry, no update limit.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long intervalMillis = 60 * 60 * 1000L;
    long fastestIntervalMillis = intervalMillis / 6;
    long maxWaitTimeMillis = 0;
    long durationMillis = Long.MAX_VALUE;
    int numUpdates = Integer.MAX_VALUE;

    /** Deprecated in the real library, still there. */
    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
                && priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER) {
            throw new IllegalArgumentException("invalid priority: " + priority);
        }
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.intervalMillis = millis;
        return this;
    }

    /** LocationManager has no fastest rate of its own; kept with the request. */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.fastestIntervalMillis = millis;
        return this;
    }

    /** Batching is not done here: each fix is delivered as it comes. Kept with the request. */
    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTimeMillis = millis;
        return this;
    }

    /** The request ends this long after it is made. */
    public LocationRequest setExpirationDuration(long millis) {
        if (millis <= 0) {
            throw new IllegalArgumentException("invalid duration: " + millis);
        }
        this.durationMillis = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }
}
