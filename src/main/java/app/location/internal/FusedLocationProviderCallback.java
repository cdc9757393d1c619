/*
 * Binder interface with two remote callbacks: one delivers a location result, the other reports
 * that a flush finished.
 */
package app.location.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface FusedLocationProviderCallback extends IInterface {
    void onLocationResult(LocationResult2 result) throws RemoteException;

    void onFlushComplete() throws RemoteException;
}
