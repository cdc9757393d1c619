/*
 * Singleton descriptor for the charging condition: the private constructor passes two string
 * resources and a drawable resource to the base class, and createCondition returns a new
 * DeviceChargingCondition each time.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class DeviceChargingConditionDescriptor extends BaseConditionDescriptor<DeviceChargingCondition> {
    public static final DeviceChargingConditionDescriptor INSTANCE = new DeviceChargingConditionDescriptor();

    private DeviceChargingConditionDescriptor() {
        super(R.string.Y0, R.drawable.x1, R.string.d1);
    }



    @Override
    public DeviceChargingCondition createCondition(Context context) {
        return new DeviceChargingCondition();
    }

}
