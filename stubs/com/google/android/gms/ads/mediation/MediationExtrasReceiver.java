// Stand-in for play-services-ads' MediationExtrasReceiver: marks the adapter classes that
// AdRequest.Builder.addNetworkExtrasBundle takes extras for.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
