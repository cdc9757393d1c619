/*
 * Client with one operation: both constructors bind FusedLocationClient.API with the same options
 * that ActivityRecognitionClientImpl passes for its own API, and c wraps the request in
 * LocationSettingsRequestCall.
 */
package app.location.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.o0;

import com.google.android.gms.common.api.internal.a0;
import com.google.android.gms.location.f0;
import com.google.android.gms.location.w;
import com.google.android.gms.location.x;
import com.google.android.gms.tasks.m;

public final class LocationSettingsClient extends com.google.android.gms.common.api.j implements f0 {

    public static final int NO_FLAGS = 0;

    public LocationSettingsClient(@o0 Activity activity) {
        super(activity, FusedLocationClient.API, com.google.android.gms.common.api.a_2.d_2.h, com.google.android.gms.common.api.j.a_2.a);
    }

    public LocationSettingsClient(@o0 Context context) {
        super(context, FusedLocationClient.API, com.google.android.gms.common.api.a_2.d_2.h, com.google.android.gms.common.api.j.a_2.a);
    }

    @Override
    public final m<x> c(w request) {
        // Submitted through P, as the transition request in ActivityRecognitionClientImpl is, with
        // a constant specific to this call given to f.
        return P(a0.a().c(new LocationSettingsRequestCall(request)).f(2426).a());
    }
}
