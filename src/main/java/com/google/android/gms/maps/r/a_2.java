/*
 * Declares eleven remote methods that each return a d.c.b.c.f.d_2, the same type that b_2.Qa, i5,
 * D2 and J5 take as their first argument; inputs range from a CameraPosition, LatLng or
 * LatLngBounds to plain floats and ints, and M5 and ia take none.
 */
package com.google.android.gms.maps.r;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public interface a_2 extends IInterface {
  @androidx.annotation.o0
  d.c.b.c.f.d_2 a9(@androidx.annotation.o0 CameraPosition cameraPosition) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 M4(@androidx.annotation.o0 LatLng latLng) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 j2(@androidx.annotation.o0 LatLngBounds bounds, int padding) throws RemoteException;

  /**
   * p8 takes the same LatLngBounds and final int as j2, with two more ints between them.
   */
  @androidx.annotation.o0
  d.c.b.c.f.d_2 p8(@androidx.annotation.o0 LatLngBounds bounds, int width, int height, int padding)
      throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 Lb(@androidx.annotation.o0 LatLng latLng, float zoom) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 Ob(float xPixel, float yPixel) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 kb(float value) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 b7(float amount, int x, int y) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 M5() throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 ia() throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 v2(float value) throws RemoteException;
}
