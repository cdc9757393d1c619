// Stand-in for play-services-maps' Marker: a marker added to the GoogleMap stand-in, keeping its
// position and title.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;

    /** Made by the GoogleMap stand-in's addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }
}
