// Stand-in for play-services-location's LocationListener: receives the fixes of a request made with
// FusedLocationProviderApi.requestLocationUpdates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
