// Stand-in for the anjlab in-app billing library's SkuDetails: a product's listing (only the fields
// the app reads), made from the store's JSON for it.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    public final String productId;
    public final String priceText;

    public SkuDetails(JSONObject source) throws JSONException {
        this.productId = source.getString("productId");
        this.priceText = source.getString("price");
    }
}
