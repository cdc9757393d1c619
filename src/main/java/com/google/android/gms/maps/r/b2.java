/*
 * Transaction code 1 reads a CameraPosition through CameraPosition.CREATOR and delivers it to F9,
 * the single c2 method a subclass implements; the reply then records no exception, while other
 * codes return false.
 */
package com.google.android.gms.maps.r;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class b2 extends d.c.b.c.g.g.b0 implements c2 {
  public b2() {
    super("com.google.android.gms.maps.internal.IOnCameraChangeListener");
  }

  @Override
  protected final boolean A1(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
    if (code != 1) {
      return false;
    }
    CameraPosition cameraPosition = (CameraPosition) d.c.b.c.g.g.j0.a(parcel, CameraPosition.CREATOR);
    d.c.b.c.g.g.j0.c(parcel);
    F9(cameraPosition);
    reply.writeNoException();
    return true;
  }
}
