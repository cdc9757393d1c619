/*
 * Parcelable message bundling an operation code with an optional request, up to three
 * binder-backed callbacks, a PendingIntent and a listener id. The constructor turns each raw
 * IBinder into an interface object, and writeToParcel reverses this by writing each callback's
 * asBinder() or null. A round trip through LocationRequestUpdateDataCreator therefore carries
 * binders again. No field 7 is ever written or read.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.q0;

import com.google.android.gms.common.internal.m0.a_2;
import com.google.android.gms.common.internal.m0.c_2;
import com.google.android.gms.common.internal.m0.d_2;
import com.google.android.gms.location.l1;
import com.google.android.gms.location.o1;

@Deprecated
@d_2.a_2(creator = "LocationRequestUpdateDataCreator")
@d_2.g_2({1000})
public final class LocationRequestUpdateData extends a_2 {
    // Rebuilds instances by collecting fields and passing them to the package-private constructor.
    public static final Parcelable.Creator<LocationRequestUpdateData> CREATOR = new LocationRequestUpdateDataCreator();

    // When the parcel has no field 1, the creator falls back to 1.
    @d_2.c_2(getter = "getOperation", id = 1, defaultValueUnchecked = "LocationRequestUpdateData.OPERATION_ADD")
    private final int operation;
    @q0
    @d_2.c_2(getter = "getLocationRequest", id = 2, defaultValueUnchecked = "null")
    private final LocationRequestInternal locationRequest;

    // Held as an interface object but sent as a binder under id 3, like the callbacks under ids 5
    // and 6.
    @q0
    @d_2.c_2(getter = "getLocationListenerAsBinder", id = 3, defaultValueUnchecked = "null", type = "android.os.IBinder")
    private final o1 locationListener;
    @q0
    @d_2.c_2(getter = "getPendingIntent", id = 4, defaultValueUnchecked = "null")
    private final PendingIntent pendingIntent;
    @q0
    @d_2.c_2(getter = "getLocationCallbackAsBinder", id = 5, defaultValueUnchecked = "null", type = "android.os.IBinder")
    private final l1 locationCallback;
    @q0
    @d_2.c_2(getter = "getFusedLocationProviderCallbackAsBinder", id = 6, defaultValueUnchecked = "null", type = "android.os.IBinder")
    private final FusedLocationProviderCallback fusedCallback;
    @q0
    @d_2.c_2(getter = "getListenerId", id = 8, defaultValueUnchecked = "null")
    private final String listenerId;

    // Parameter order differs from id order: id 5 comes before id 4, so callers must pass the
    // callback binder ahead of the intent, as the creator does.
    @d_2.b_2
    LocationRequestUpdateData(@d_2.e_2(id = 1) int operation,
                              @q0
                              @d_2.e_2(id = 2) LocationRequestInternal internal,
                              @q0
                              @d_2.e_2(id = 3) IBinder listenerBinder,
                              @q0
                              @d_2.e_2(id = 5) IBinder callbackBinder,
                              @q0
                              @d_2.e_2(id = 4) PendingIntent intent,
                              @q0
                              @d_2.e_2(id = 6) IBinder fusedCallbackBinder,
                              @q0
                              @d_2.e_2(id = 8) String listenerId) {
        FusedLocationProviderCallback fusedLocationProviderCallback = null;
        this.operation = operation;
        this.locationRequest = internal;
        // A null binder stays null; otherwise n1.R1 supplies the listener interface, and k1.R1
        // does the same for the callback below.
        this.locationListener = listenerBinder != null ? com.google.android.gms.location.n1.R1(listenerBinder) : null;
        this.pendingIntent = intent;
        this.locationCallback = callbackBinder != null ? com.google.android.gms.location.k1.R1(callbackBinder) : null;
        if (fusedCallbackBinder != null) {
            // If the binder is a local object registered under this descriptor, it is used
            // directly; otherwise a proxy wraps the binder so that calls go through it.
            IInterface queryLocalInterface = fusedCallbackBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if (queryLocalInterface instanceof FusedLocationProviderCallback) {
                fusedLocationProviderCallback = (FusedLocationProviderCallback) queryLocalInterface;
            } else {
                fusedLocationProviderCallback = new FusedLocationProviderCallbackProxy(fusedCallbackBinder);
            }
        }
        // Stays null when no binder was given, because the local starts as null.
        this.fusedCallback = fusedLocationProviderCallback;
        this.listenerId = listenerId;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = c_2.a(parcel);
        c_2.F(parcel, 1, this.operation);
        c_2.S(parcel, 2, this.locationRequest, flags, false);
        // Each callback is converted back to its binder, or to null when absent, before being
        // written under its id.
        IInterface iInterface = this.locationListener;
        c_2.B(parcel, 3, iInterface == null ? null : iInterface.asBinder(), false);
        c_2.S(parcel, 4, this.pendingIntent, flags, false);
        iInterface = this.locationCallback;
        c_2.B(parcel, 5, iInterface == null ? null : iInterface.asBinder(), false);
        iInterface = this.fusedCallback;
        c_2.B(parcel, 6, iInterface == null ? null : iInterface.asBinder(), false);
        // Id 8 follows id 6 directly; nothing is written under id 7.
        c_2.Y(parcel, 8, this.listenerId, false);
        c_2.b(parcel, start);
    }
}
