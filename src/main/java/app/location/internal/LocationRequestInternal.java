/*
 * Parcelable wrapper holding one LocationRequest, whose constructor folds optional settings into
 * the given request through its builder. Unmarshalling goes through
 * LocationRequestInternalCreator, which reads those optional fields and passes them to this
 * constructor. Marshalling writes only field 1, so the extra settings survive only as part of the
 * rebuilt request. Equality, hash code and string form all come from that request.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;

import androidx.annotation.q0;

import com.google.android.gms.common.internal.g_2;
import com.google.android.gms.common.internal.m0.a_2;
import com.google.android.gms.common.internal.m0.c_2;
import com.google.android.gms.common.internal.m0.d_2;
import com.google.android.gms.common.util.e0;
import com.google.android.gms.location.LocationRequest;

import java.util.Iterator;
import java.util.List;

/**
 * Deprecated internal wrapper around a {@link LocationRequest}.
 */
@Deprecated
@d_2.a_2(creator = "LocationRequestInternalCreator")
@d_2.g_2({2,3,4,5,6,7,8,9,10,11,12,13,14,1000})
public final class LocationRequestInternal extends a_2 {
    // Rebuilds instances by collecting fields and passing them to the package-private constructor.
    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();

    // Set only in the constructor, always to the builder's output rather than to the argument
    // passed in.
    @d_2.c_2(id = 1,  defaultValueUnchecked = "null")
    LocationRequest locationRequest;


    @d_2.b_2
    LocationRequestInternal(@d_2.e_2(id = 1) LocationRequest locationRequest,
                            @q0
                            @d_2.f_2(id = 5,  defaultValueUnchecked = "null") List clients,
                            @d_2.f_2(id = 8,  defaultValue = "false") boolean hiddenFromAppOps,
                            @d_2.f_2(id = 9,  defaultValue = "false") boolean forcedCoarseLocation,
                            @q0
                            @d_2.f_2(id = 10, defaultValueUnchecked = "null") String tag,
                            @d_2.f_2(id = 11, defaultValue = "false") boolean forceLocation,
                            @d_2.f_2(id = 12, defaultValue = "false") boolean treatAsForegroundApp,
                            @q0
                            @d_2.f_2(id = 13, defaultValueUnchecked = "null") String androidPackageUseContext,
                            @d_2.f_2(id = 14, defaultValueUnchecked = "Long.MAX_VALUE") long legacyValue) {
        // The builder starts from the given request; each step below changes it only when its
        // option is set.
        LocationRequest.a_2 locationRequestBuilder = new LocationRequest.a_2(locationRequest);
        // A null list leaves the work source alone, an empty list sets it to null, and a non-empty
        // list adds every entry to a new WorkSource.
        if (clients != null) {
            WorkSource workSource;
            if (clients.isEmpty()) {
                workSource = null;
            } else {
                workSource = new WorkSource();
                g_2 client = null;
                for (Iterator iterator = clients.iterator(); iterator.hasNext();) {
                    client = (g_2) iterator.next();
                    // Each entry contributes its z and A fields to the work source through e0.a.
                    e0.a(workSource, client.z, client.A);
                }
            }
            locationRequestBuilder.o(workSource);
        }
        // Each flag maps to a fixed builder value: hiddenFromAppOps passes 1 to c, and
        // forcedCoarseLocation passes 2 to n.
        if (hiddenFromAppOps) {
            locationRequestBuilder.c(1);
        }
        if (forcedCoarseLocation) {
            locationRequestBuilder.n(2);
        }
        // tag takes precedence over androidPackageUseContext; when both are null, m is never
        // called.
        if (tag != null) {
            locationRequestBuilder.m(tag);
        } else if (androidPackageUseContext != null) {
            locationRequestBuilder.m(androidPackageUseContext);
        }
        if (forceLocation) {
            locationRequestBuilder.l(true);
        }
        if (treatAsForegroundApp) {
            locationRequestBuilder.k(true);
        }
        // Long.MAX_VALUE is the unset marker, the same default the creator uses, so a parcel
        // without field 14 skips e entirely, while a value such as 5000 reaches e.
        if (legacyValue != Long.MAX_VALUE) {
            locationRequestBuilder.e(legacyValue);
        }
        this.locationRequest = locationRequestBuilder.a();
    }

    // provider is ignored, and every option is passed at its unset value, so the result holds
    // request as rebuilt by its builder with no changes applied.
    @Deprecated
    public static LocationRequestInternal fromRequest(@q0 String provider, LocationRequest request) {
        return new LocationRequestInternal(request, null, false, false, null, false, false, null, Long.MAX_VALUE);
    }

    @Override
    public final boolean equals(@q0 Object obj) {
        // Compares only the wrapped requests, through x.b; any object of another type is unequal.
        return obj instanceof LocationRequestInternal?
            com.google.android.gms.common.internal.x.b(this.locationRequest, ((LocationRequestInternal) obj).locationRequest) : false;
    }

    @Override
    public final int hashCode() {
        return this.locationRequest.hashCode();
    }

    @Override
    public final String toString() {
        return this.locationRequest.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field 1 is written between the start call and the closing call that receives start; the
        // other constructor options are not written on their own.
        int start = c_2.a(dest);
        c_2.S(dest,1,this.locationRequest,flags,false);
        c_2.b(dest,start);
    }
}
