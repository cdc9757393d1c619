/*
 * Handles transaction code 1, which carries no arguments, by calling the subclass's a() from c0
 * and writing a no-exception reply; other codes return false.
 */
package com.google.android.gms.maps.r;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class b0 extends d.c.b.c.g.g.b0 implements c0 {
  public b0() {
    super("com.google.android.gms.maps.internal.IOnMapLoadedCallback");
  }

  @Override
  protected final boolean A1(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
    if (code != 1) {
      return false;
    }
    a();
    reply.writeNoException();
    return true;
  }
}
