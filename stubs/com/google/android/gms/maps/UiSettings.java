// Stand-in for play-services-maps' UiSettings: keeps the map's control and gesture switches the app
// sets.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
