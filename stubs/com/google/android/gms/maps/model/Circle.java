// Stand-in for play-services-maps' Circle: a circle added to the GoogleMap stand-in, keeping what
// its options gave.
package com.google.android.gms.maps.model;

public final class Circle {

    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int fillColor;

    /** Made by the GoogleMap stand-in's addCircle. */
    public Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.fillColor = options.fillColor;
    }
}
