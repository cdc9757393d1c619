/*
 * Single no-argument callback a(); d2 calls it, and b_2.h5 accepts an e2.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

public interface e2 extends IInterface {
  void a() throws RemoteException;
}
