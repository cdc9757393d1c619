/*
 * Reads a LocationRequestInternal from a parcel by walking field headers until the end position
 * returned by i0. For each known id it keeps the last value seen, skips unknown ids with h0, and
 * calls N with the end position. The collected values then go to the constructor, which applies
 * them to the request.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.g_2;
import com.google.android.gms.common.internal.m0.b_2;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public final class LocationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.i0(parcel);
        LocationRequest request = null;
        ArrayList clients = null;
        String tag = null;
        String androidPackageUseContext = null;
        // Defaults match the constructor's unset markers: absent booleans are false, absent
        // strings and the list are null, and an absent field 14 stays Long.MAX_VALUE, so the
        // constructor skips it.
        long legacyValue = Long.MAX_VALUE;
        boolean hiddenFromAppOps = false;
        boolean forcedCoarseLocation = false;
        boolean forceLocation = false;
        boolean treatAsForegroundApp = false;
        while (parcel.dataPosition() < end) {
            int header = b_2.X(parcel);
            // The field id from O(header) selects the case; ids not listed here, such as 2, 3 or
            // 7, are skipped by h0 so reading continues at the next header.
            switch (b_2.O(header)) {
                case 1:
                    request = b_2.C(parcel, header, LocationRequest.CREATOR);
                    break;
                case 5:
                    clients = b_2.L(parcel, header, g_2.CREATOR);
                    break;
                case 8:
                    hiddenFromAppOps = b_2.P(parcel, header);
                    break;
                case 9:
                    forcedCoarseLocation = b_2.P(parcel, header);
                    break;
                case 10:
                    tag = b_2.G(parcel, header);
                    break;
                case 11:
                    forceLocation = b_2.P(parcel, header);
                    break;
                case 12:
                    treatAsForegroundApp = b_2.P(parcel, header);
                    break;
                case 13:
                    androidPackageUseContext = b_2.G(parcel, header);
                    break;
                case 14:
                    legacyValue = b_2.c0(parcel, header);
                    break;
                default:
                    b_2.h0(parcel, header);
                    break;
            }
        }
        b_2.N(parcel, end);
        return new LocationRequestInternal(request, clients, hiddenFromAppOps, forcedCoarseLocation, tag, forceLocation, treatAsForegroundApp, androidPackageUseContext, legacyValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
