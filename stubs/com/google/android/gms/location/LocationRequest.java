// Stand-in for play-services-location's LocationRequest: the settings of a location request that
// LocationManagerRelay reads.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long intervalMillis = 60 * 60 * 1000L;
    long durationMillis = Long.MAX_VALUE;
    int numUpdates = Integer.MAX_VALUE;

    /** Deprecated in the real library, still there. */
    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    /** LocationManager has no fastest rate of its own. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Each fix is delivered as it comes. */
    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    /** The request ends this long after it is made. */
    public LocationRequest setExpirationDuration(long millis) {
        this.durationMillis = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        // Any value is kept here, while the library rejects a count of zero or less; with zero,
        // the request ends at its first fix.
        this.numUpdates = numUpdates;
        return this;
    }
}
