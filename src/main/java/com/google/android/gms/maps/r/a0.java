/*
 * Declares one remote callback, C1, which receives a single LatLng.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface a0 extends IInterface {
  void C1(LatLng latLng) throws RemoteException;
}
