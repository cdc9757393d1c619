/*
 * Eagerly created single instance that builds Google API clients with the location API and the
 * caller's connection and failure callbacks.
 */
package org.calvanix.autodonotdisturb.util2;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class PlayClientFactory {

    private static PlayClientFactory instance = new PlayClientFactory();

    private PlayClientFactory() {

    }

    public static PlayClientFactory getInstance() {
        return PlayClientFactory.instance;
    }

    /**
     * Each call returns a new client that is not yet connected; the callbacks fire only after the
     * caller calls connect.
     */
    public GoogleApiClient buildClient(Context context, GoogleApiClient.ConnectionCallbacks onSuccess,
                                       GoogleApiClient.OnConnectionFailedListener onFailure) {
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(onSuccess)
                .addOnConnectionFailedListener(onFailure)
                .addApi(LocationServices.API)
                .build();
    }

}
