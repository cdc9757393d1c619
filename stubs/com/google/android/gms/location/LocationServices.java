// Stand-in for play-services-location's LocationServices: the API token for GoogleApiClient, the
// FusedLocationApi and getFusedLocationProviderClient. Both fused flavours hand on to
// android.location.LocationManager (see LocationManagerRelay), whose Robolectric shadow lets a test
// set the device location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // The client need not be connected here, while the library throws
            // IllegalStateException for a client that is not yet connected, in all three calls.
            return LocationManagerRelay.getLastLocation(client.getContext());
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            final LocationListener listener, Looper looper) {
            LocationManagerRelay.request(client.getContext(), request, listener, looper,
                    new LocationManagerRelay.Receiver() {
                        @Override
                        public void onLocation(Location location) {
                            listener.onLocationChanged(location);
                        }

                        @Override
                        public void onAvailability(boolean available) {
                        }
                    });
            return LocationManagerRelay.result(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManagerRelay.remove(listener);
            return LocationManagerRelay.result(Status.RESULT_SUCCESS);
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(final Context context) {
        return new FusedLocationProviderClient() {
            @Override
            public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                                     Looper looper) {
                LocationManagerRelay.request(context, request, callback, looper,
                        new LocationManagerRelay.Receiver() {
                            @Override
                            public void onLocation(Location location) {
                                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                            }

                            @Override
                            public void onAvailability(boolean available) {
                                callback.onLocationAvailability(new LocationAvailability(available));
                            }
                        });
                return Tasks.forResult(null);
            }
        };
    }
}
