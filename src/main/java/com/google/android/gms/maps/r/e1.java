/*
 * Same dispatch shape as c1 but under its own descriptor string and implementing f1: code 1 reads
 * a j0 via j0.CREATOR, calls Y0, then writes a no-exception reply; other codes return false.
 */
package com.google.android.gms.maps.r;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class e1 extends d.c.b.c.g.g.b0 implements f1 {
  public e1() {
    super("com.google.android.gms.maps.internal.IOnStreetViewPanoramaLongClickListener");
  }

  @Override
  protected final boolean A1(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
    if (code != 1) {
      return false;
    }
    com.google.android.gms.maps.model.j0 point = (com.google.android.gms.maps.model.j0) d.c.b.c.g.g.j0.a(parcel,
        com.google.android.gms.maps.model.j0.CREATOR);
    d.c.b.c.g.g.j0.c(parcel);
    Y0(point);
    reply.writeNoException();
    return true;
  }
}
