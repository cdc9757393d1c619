// Stand-in for play-services-maps' CameraUpdate: a camera move made by CameraUpdateFactory (a new
// target, a new zoom, or both), applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** null keeps the target. */
    private final LatLng target;
    /** NaN keeps the zoom. */
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition position) {
        return CameraPosition.fromLatLngZoom(target != null ? target : position.target,
                Float.isNaN(zoom) ? position.zoom : zoom);
    }
}
