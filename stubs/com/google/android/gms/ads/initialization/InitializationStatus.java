// Stand-in for play-services-ads' InitializationStatus: what MobileAds.initialize reports; the app
// reads nothing from it (there are no mediation adapters to report on).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
