// Stand-in for the anjlab in-app billing library's PurchaseData: the parsed purchase JSON of a
// PurchaseInfo (only the fields the app reads).
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {

    public Date purchaseTime;
    public PurchaseState purchaseState;
    public boolean autoRenewing;

    public PurchaseData() {
    }
}
