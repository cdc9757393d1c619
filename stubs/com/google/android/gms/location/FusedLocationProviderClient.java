// Stand-in for play-services-location's FusedLocationProviderClient (an interface since 21.0):
// updates to a LocationCallback, handed on to android.location.LocationManager by
// LocationManagerRelay.
package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {

    Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper);
}
