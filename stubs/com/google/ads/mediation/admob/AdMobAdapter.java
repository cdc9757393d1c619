// Stand-in for play-services-ads' AdMobAdapter: the AdMob network's adapter class, named by the app
// only as the key of its network extras ("npa" = "1", non-personalised ads).
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
