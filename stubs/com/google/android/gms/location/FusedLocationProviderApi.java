// Stand-in for play-services-location's FusedLocationProviderApi (LocationServices.FusedLocationApi,
// the GoogleApiClient flavour): last location, updates to a LocationListener, removal; all handed
// on to android.location.LocationManager by LocationManagerRelay.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                 LocationListener listener, Looper looper);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
