/*
 * Remote map interface in which every method may throw RemoteException. Many void methods take a
 * single object of another interface in this package (m2, q, x1, c2, e2 and others), and methods
 * taking a model options object return d.c.b.c.g.g types. D2, J5, Qa and i5 take a d_2 of the kind
 * a_2 returns. The lifecycle-named methods and the Bundle methods I, K and s0 share their names
 * with d_2 and e_2.
 */
package com.google.android.gms.maps.r;

import android.location.Location;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public interface b_2 extends IInterface {
  void A() throws RemoteException;

  void A7(@e.a.h_2 m2 listener) throws RemoteException;

  /**
   * D2 and J5 take the same d_2 and s1 pair; J5 adds an int between them.
   */
  void D2(d.c.b.c.f.d_2 update, @e.a.h_2 s1 callback) throws RemoteException;

  d.c.b.c.g.g.y0 D6(com.google.android.gms.maps.model.n options) throws RemoteException;

  boolean F7() throws RemoteException;

  boolean G5(@e.a.h_2 com.google.android.gms.maps.model.s options) throws RemoteException;

  boolean H6() throws RemoteException;

  d.c.b.c.g.g.e_2 Hc(com.google.android.gms.maps.model.u options) throws RemoteException;

  void I(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void J2(@e.a.h_2 q listener) throws RemoteException;

  void J5(d.c.b.c.f.d_2 update, int duration, @e.a.h_2 s1 callback) throws RemoteException;

  void K(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  /**
   * K6 and hb both take a k1; hb also takes a d_2 annotated h_2.
   */
  void K6(k1 callback) throws RemoteException;

  @androidx.annotation.o0
  j L8() throws RemoteException;

  boolean Mb() throws RemoteException;

  void N4(@e.a.h_2 x1 listener) throws RemoteException;

  void N7() throws RemoteException;

  void P6(float value) throws RemoteException;

  void Q5(@e.a.h_2 k2 listener) throws RemoteException;

  void Qa(@androidx.annotation.o0 d.c.b.c.f.d_2 update) throws RemoteException;

  d.c.b.c.g.g.v0 S5(com.google.android.gms.maps.model.g1 options) throws RemoteException;

  /**
   * Sb and h7 both take a y, without the h_2 annotation most neighbouring setters carry.
   */
  void Sb(y listener) throws RemoteException;

  @androidx.annotation.o0
  Location Sc() throws RemoteException;

  void T6(@e.a.h_2 i2 listener) throws RemoteException;

  void U6(@e.a.h_2 k0 listener) throws RemoteException;

  void Uc(@e.a.h_2 String value) throws RemoteException;

  void W6(@e.a.h_2 v0 listener) throws RemoteException;

  d.c.b.c.g.g.h_2 X7(com.google.android.gms.maps.model.z options) throws RemoteException;

  void Y8(@e.a.h_2 x0 listener) throws RemoteException;

  void Y9(boolean enabled) throws RemoteException;

  void Ya() throws RemoteException;

  int Z2() throws RemoteException;

  void Zb(@e.a.h_2 r0 listener) throws RemoteException;

  boolean a3(boolean enabled) throws RemoteException;

  /**
   * ca returns an f_2, whose methods map between LatLng and d_2 values.
   */
  @androidx.annotation.o0
  f_2 ca() throws RemoteException;

  void clear() throws RemoteException;

  void d7(boolean enabled) throws RemoteException;

  void f2(boolean enabled) throws RemoteException;

  void f7(float value) throws RemoteException;

  void g3(@e.a.h_2 s listener) throws RemoteException;

  /**
   * h5 takes an e2, the interface d2 implements.
   */
  void h5(@e.a.h_2 e2 listener) throws RemoteException;

  void h7(y listener) throws RemoteException;

  /**
   * ha takes the c0 that b0 implements; its a() is called when a code 1 transaction reaches b0.
   */
  void ha(@e.a.h_2 c0 callback) throws RemoteException;

  void hb(k1 callback, @e.a.h_2 d.c.b.c.f.d_2 bitmap) throws RemoteException;

  void i5(@androidx.annotation.o0 d.c.b.c.f.d_2 update) throws RemoteException;

  @androidx.annotation.o0
  CameraPosition k5() throws RemoteException;

  void k8(@e.a.h_2 u listener) throws RemoteException;

  boolean m4() throws RemoteException;

  void mc(@e.a.h_2 p0 listener) throws RemoteException;

  /**
   * n3 takes a g2, the interface f2 implements.
   */
  void n3(@e.a.h_2 g2 listener) throws RemoteException;

  void n7(@e.a.h_2 i0 listener) throws RemoteException;

  d.c.b.c.g.g.k nb(com.google.android.gms.maps.model.b0 options) throws RemoteException;

  void o0() throws RemoteException;

  void o3(@e.a.h_2 LatLngBounds bounds) throws RemoteException;

  void o4(int left, int top, int right, int bottom) throws RemoteException;

  void onDestroy() throws RemoteException;

  void onLowMemory() throws RemoteException;

  void onPause() throws RemoteException;

  void onResume() throws RemoteException;

  void p3(@e.a.h_2 o listener) throws RemoteException;

  /**
   * q0 takes a g0 whose O3 later receives a b_2, as decoded by f0; d_2 and e_2 declare the same
   * q0.
   */
  void q0(g0 callback) throws RemoteException;

  void q5(@e.a.h_2 t0 listener) throws RemoteException;

  d.c.b.c.g.g.b_2 q6() throws RemoteException;

  /**
   * q8 takes an e0, the interface d0 implements.
   */
  void q8(@e.a.h_2 e0 listener) throws RemoteException;

  boolean q9() throws RemoteException;

  void s0(@androidx.annotation.o0 Bundle bundle) throws RemoteException;

  void t7(int value) throws RemoteException;

  d.c.b.c.g.g.n uc(com.google.android.gms.maps.model.q0 options) throws RemoteException;

  void v() throws RemoteException;

  /**
   * v4 takes a c_2, whose Y2 in turn takes a w.
   */
  void v4(@e.a.h_2 c_2 source) throws RemoteException;

  d.c.b.c.g.g.b1 vc() throws RemoteException;

  float wb() throws RemoteException;

  d.c.b.c.g.g.s0 x3(com.google.android.gms.maps.model.h_2 options) throws RemoteException;

  /**
   * x9 takes an a0, whose C1 has the same signature as e0.C1.
   */
  void x9(@e.a.h_2 a0 listener) throws RemoteException;

  /**
   * xb takes a c2, the interface b2 implements, so CameraPosition values decoded there reach F9.
   */
  void xb(@e.a.h_2 c2 listener) throws RemoteException;

  float z2() throws RemoteException;

  void z6(@e.a.h_2 m0 listener) throws RemoteException;

  void z9(@e.a.h_2 o2 listener) throws RemoteException;

  void zb(boolean enabled) throws RemoteException;
}
