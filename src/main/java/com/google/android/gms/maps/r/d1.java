/*
 * Single callback Y0 taking a j0; c1 decodes code 1 into it.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

public interface d1 extends IInterface {
  void Y0(com.google.android.gms.maps.model.j0 point) throws RemoteException;
}
