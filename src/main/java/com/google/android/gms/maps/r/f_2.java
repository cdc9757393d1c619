/*
 * Va takes a d_2 and returns a LatLng, U4 and tb take a LatLng (tb with an extra float) and return
 * a d_2, and i6 returns a t0; b_2.ca returns an f_2.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface f_2 extends IInterface {
  @androidx.annotation.o0
  LatLng Va(@androidx.annotation.o0 d.c.b.c.f.d_2 point) throws RemoteException;

  @androidx.annotation.o0
  com.google.android.gms.maps.model.t0 i6() throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 U4(@androidx.annotation.o0 LatLng latLng) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 tb(@androidx.annotation.o0 LatLng latLng, float zoom) throws RemoteException;
}
