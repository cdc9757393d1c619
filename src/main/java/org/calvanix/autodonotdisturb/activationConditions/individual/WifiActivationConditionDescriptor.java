/*
 * Singleton descriptor for the Wi-Fi condition: it passes its string and drawable resources to the
 * base descriptor, and each call to createCondition returns a new condition with an empty SSID.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class WifiActivationConditionDescriptor extends BaseConditionDescriptor<WifiActivationCondition> {
    public static final WifiActivationConditionDescriptor INSTANCE = new WifiActivationConditionDescriptor();

    private WifiActivationConditionDescriptor(){
        super(R.string.S1, R.drawable.b2, R.string.i1);
    }

    @Override
    public WifiActivationCondition createCondition(Context context) {
        return new WifiActivationCondition();
    }
}
