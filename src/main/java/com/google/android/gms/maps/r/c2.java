/*
 * Single callback F9 taking a CameraPosition; b2 dispatches to it and b_2.xb accepts a c2.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

public interface c2 extends IInterface {
  void F9(CameraPosition cameraPosition) throws RemoteException;
}
