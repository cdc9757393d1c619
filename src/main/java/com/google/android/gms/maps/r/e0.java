/*
 * Single callback C1 taking a LatLng; d0 dispatches to it and b_2.q8 accepts an e0.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface e0 extends IInterface {
  void C1(LatLng latLng) throws RemoteException;
}
