// Stand-in for play-services-maps' MarkerOptions: the options of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions() {
    }

    /**
     * These setters ignore their arguments, unlike the library's.
     */
    public MarkerOptions position(LatLng latLng) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
