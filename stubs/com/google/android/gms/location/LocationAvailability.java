// Stand-in for play-services-location's LocationAvailability: whether the providers behind a
// request can give fixes (here: whether any of its android.location providers is enabled).
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
