/*
 * Code 1 reads one LatLng via LatLng.CREATOR and passes it to C1 declared in e0, which has the
 * same signature as a0.C1; other codes return false.
 */
package com.google.android.gms.maps.r;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public abstract class d0 extends d.c.b.c.g.g.b0 implements e0 {
  public d0() {
    super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
  }

  @Override
  protected final boolean A1(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
    if (code != 1) {
      return false;
    }
    LatLng latLng = (LatLng) d.c.b.c.g.g.j0.a(parcel, LatLng.CREATOR);
    d.c.b.c.g.g.j0.c(parcel);
    C1(latLng);
    reply.writeNoException();
    return true;
  }
}
