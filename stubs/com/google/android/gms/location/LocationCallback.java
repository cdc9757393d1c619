// Stand-in for play-services-location's LocationCallback: receives the fixes and the availability
// changes of a request made with FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
