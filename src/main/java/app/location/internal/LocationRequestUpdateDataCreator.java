/*
 * Reads a LocationRequestUpdateData from a parcel by walking field headers until the end returned
 * by i0. Each known field is stored, others are skipped with h0, and N is called with the end
 * position. The raw binders then go to the constructor, which wraps them as callback interfaces.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.m0.b_2;

public final class LocationRequestUpdateDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.i0(parcel);
        // Operation defaults to 1 when field 1 is absent, matching the default named on the field;
        // every other field defaults to null.
        int operation = 1;
        int header;
        LocationRequestInternal locationRequest = null;
        IBinder locationListenerBinder = null;
        IBinder locationCallbackBinder = null;
        PendingIntent pendingIntent = null;
        IBinder fusedCallbackBinder = null;
        String listenerId = null;
        while (parcel.dataPosition() < end) {
            header = b_2.X(parcel);
            switch (b_2.O(header)) {
                case 1:
                    operation = b_2.Z(parcel, header);
                    break;
                case 2:
                    // The nested request is decoded through LocationRequestInternal.CREATOR, so
                    // its optional settings are applied during this read.
                    locationRequest = b_2.C(parcel, header, LocationRequestInternal.CREATOR);
                    break;
                case 3:
                    locationListenerBinder = b_2.Y(parcel, header);
                    break;
                case 4:
                    pendingIntent = b_2.C(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    locationCallbackBinder = b_2.Y(parcel, header);
                    break;
                case 6:
                    fusedCallbackBinder = b_2.Y(parcel, header);
                    break;
                // There is no case 7, so a field with that id falls to default and is skipped.
                case 8:
                    listenerId = b_2.G(parcel, header);
                    break;
                default:
                    b_2.h0(parcel, header);
                    break;
            }
        }
        b_2.N(parcel, end);
        // Arguments follow constructor order, with the callback binder placed before the intent.
        return new LocationRequestUpdateData(operation, locationRequest, locationListenerBinder, locationCallbackBinder, pendingIntent, fusedCallbackBinder, listenerId);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestUpdateData[size];
    }
}
