/*
 * Single callback O3 receiving a b_2; f0 decodes the binder for it.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

public interface g0 extends IInterface {
  void O3(b_2 map) throws RemoteException;
}
