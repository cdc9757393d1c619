/*
 * Shares Z, q0 and the lifecycle-named and Bundle methods with d_2, but replaces l1, y5, g1 and K0
 * with a single no-argument G0 returning a d_2.
 */
package com.google.android.gms.maps.r;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface e_2 extends IInterface {
  @androidx.annotation.o0
  b_2 Z() throws RemoteException;

  /**
   * As in d_2 and b_2, q0 takes a g0, whose O3 is handed a b_2.
   */
  void q0(g0 callback) throws RemoteException;

  @androidx.annotation.o0
  d.c.b.c.f.d_2 G0() throws RemoteException;

  void I(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void onDestroy() throws RemoteException;

  void A() throws RemoteException;

  void K(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void onLowMemory() throws RemoteException;

  void onPause() throws RemoteException;

  void o0() throws RemoteException;

  void onResume() throws RemoteException;

  void s0(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void v() throws RemoteException;
}
