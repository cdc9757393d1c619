// Stand-in for play-services-maps' CircleOptions: the options of a circle to add.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions() {
    }

    /**
     * These setters ignore their arguments; the library's store them.
     */
    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
