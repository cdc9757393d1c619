// Stand-in for play-services-ads' InterstitialAd: a full-screen ad. The app only declares a field of
// this type and never loads one, so the class has no members.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAd {
}
