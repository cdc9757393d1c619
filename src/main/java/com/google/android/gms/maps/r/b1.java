/*
 * One remote callback, Oc, taking an i0; a1 decodes code 1 into it.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

public interface b1 extends IInterface {
  void Oc(com.google.android.gms.maps.model.i0 change) throws RemoteException;
}
