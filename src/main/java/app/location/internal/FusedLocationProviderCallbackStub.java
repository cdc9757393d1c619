/*
 * Receives binder transactions for the fused-provider callback and routes each one by transaction
 * code to one of the two interface methods.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class FusedLocationProviderCallbackStub extends BinderStub implements FusedLocationProviderCallback {

    public FusedLocationProviderCallbackStub() {
        // LocationRequestUpdateData looks up this same descriptor string in queryLocalInterface.
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        // Code 1 reads one parcelable result and calls enforceNoDataAvail before onLocationResult
        // runs; code 2 carries no payload; any other code returns false without reading.
        if (code == 1) {
            LocationResult2 result = (LocationResult2) ParcelHelper.readParcelable(in, LocationResult2.CREATOR);
            ParcelHelper.enforceNoDataAvail(in);
            onLocationResult(result);
            return true;
        } else if (code != 2) {
            return false;
        } else {
            onFlushComplete();
            return true;
        }
    }
}
