/*
 * Single no-argument callback a(); b0 calls it on code 1, and b_2.ha accepts it.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

public interface c0 extends IInterface {
  void a() throws RemoteException;
}
