// Stand-in for the anjlab in-app billing library's SkuDetails: a product's listing (only the fields
// the app reads). The stand-in processor lists none.
package com.anjlab.android.iab.v3;

public class SkuDetails {

    public String productId;
    public String priceText;
}
