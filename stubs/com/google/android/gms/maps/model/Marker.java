// Stand-in for play-services-maps' Marker: a marker added to the GoogleMap stand-in, which draws
// nothing.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Made by the GoogleMap stand-in's addMarker. */
    public Marker() {
    }

    /**
     * Empty here; the library moves the marker.
     */
    public void setPosition(LatLng latLng) {
    }
}
