// Stand-in for play-services-maps' Circle: a circle added to the GoogleMap stand-in, which draws
// nothing.
package com.google.android.gms.maps.model;

public final class Circle {

    /** Made by the GoogleMap stand-in's addCircle. */
    public Circle() {
    }
}
