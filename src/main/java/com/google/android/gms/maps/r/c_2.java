/*
 * Two remote methods: deactivate, and Y2 taking a w; b_2.v4 accepts a c_2.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

public interface c_2 extends IInterface {
  void deactivate() throws RemoteException;

  void Y2(w listener) throws RemoteException;
}
