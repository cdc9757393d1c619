/*
 * Code 1 reads a strong binder and delivers a b_2 to O3 from g0, then writes a no-exception reply;
 * other codes return false.
 */
package com.google.android.gms.maps.r;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class f0 extends d.c.b.c.g.g.b0 implements g0 {
  public f0() {
    super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
  }

  @Override
  protected final boolean A1(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
    if (code != 1) {
      return false;
    }
    IBinder binder = parcel.readStrongBinder();
    // A null binder leaves map null, so O3 is invoked with null.
    b_2 map = null;
    if (binder != null) {
      // Use the local delegate when in-process, otherwise wrap the remote binder in a proxy.
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
      if (localInterface instanceof b_2) {
        map = (b_2) localInterface;
      } else {
        // Any binder whose local interface is not a b_2, including a null result from
        // queryLocalInterface, gets a new v1 built from it.
        map = new v1(binder);
      }
    }
    d.c.b.c.g.g.j0.c(parcel);
    O3(map);
    reply.writeNoException();
    return true;
  }
}
