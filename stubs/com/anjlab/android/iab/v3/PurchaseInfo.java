// Stand-in for the anjlab in-app billing library's PurchaseInfo: a purchase as the store gives it,
// its JSON (responseData) and the store's signature of that JSON; purchaseData is the JSON parsed
// (null when it does not parse).
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class PurchaseInfo {

    public final String responseData;
    public final String signature;
    public final PurchaseData purchaseData;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
        this.purchaseData = parse(responseData);
    }

    private static PurchaseData parse(String responseData) {
        try {
            JSONObject json = new JSONObject(responseData);
            PurchaseData data = new PurchaseData();
            data.purchaseTime = new Date(json.optLong("purchaseTime", 0));
            int state = json.optInt("purchaseState", 0);
            PurchaseState[] states = PurchaseState.values();
            data.purchaseState = state >= 0 && state < states.length ? states[state] : null;
            data.autoRenewing = json.optBoolean("autoRenewing", false);
            return data;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
