// Stand-in for the anjlab in-app billing library's PurchaseState: the state of a purchase, in the
// order of the store's purchaseState numbers (0 purchased, 1 canceled, 2 refunded).
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    PurchasedSuccessfully,
    Canceled,
    Refunded,
    SubscriptionExpired
}
