/*
 * Callback for a chosen map coordinate, tagged with the string request code that asked for it.
 */
package org.calvanix.autodonotdisturb.ui;

import com.google.android.gms.maps.model.LatLng;

public interface PlaceListener {
    public void onPlaceSelected(String requestCode, LatLng coordinate);
}
