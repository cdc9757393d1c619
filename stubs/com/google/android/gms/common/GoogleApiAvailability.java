// Stand-in for play-services-base's GoogleApiAvailability: on this host the services are taken as
// present, so isGooglePlayServicesAvailable answers ConnectionResult.SUCCESS and the location calls
// go to the stand-in fused provider (android.location.LocationManager).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public final boolean isUserResolvableError(int errorCode) {
        // Which codes a user can fix is basement's answer (the real artifact is on the class path).
        return GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode);
    }

    /**
     * There is no Play services app or store here to send the user to, so there is no fix dialog:
     * null, as for a code that has no resolution.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
