/*
 * Remote interface whose Z returns a b_2 and whose q0 takes a g0 that later receives a b_2 through
 * O3; the remaining methods carry lifecycle-style names, and several take a Bundle.
 */
package com.google.android.gms.maps.r;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

public interface d_2 extends IInterface {
  @androidx.annotation.o0
  b_2 Z() throws RemoteException;

  void q0(g0 callback) throws RemoteException;

  boolean g1() throws RemoteException;

  void I(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  /**
   * l1 takes two d_2 values plus a Bundle and returns a d_2.
   */
  @androidx.annotation.o0
  d.c.b.c.f.d_2 l1(@androidx.annotation.o0 d.c.b.c.f.d_2 inflater, @androidx.annotation.o0 d.c.b.c.f.d_2 container,
      @androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void onDestroy() throws RemoteException;

  void A() throws RemoteException;

  void K(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  /**
   * y5 is the only method here taking a GoogleMapOptions, alongside a d_2 and a Bundle, and that
   * argument is annotated h_2 unlike its neighbours.
   */
  void y5(@androidx.annotation.o0 d.c.b.c.f.d_2 activity, @e.a.h_2 GoogleMapOptions googleMapOptions,
      @androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void onLowMemory() throws RemoteException;

  void onPause() throws RemoteException;

  void K0() throws RemoteException;

  void onResume() throws RemoteException;

  void s0(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void o0() throws RemoteException;

  void v() throws RemoteException;
}
