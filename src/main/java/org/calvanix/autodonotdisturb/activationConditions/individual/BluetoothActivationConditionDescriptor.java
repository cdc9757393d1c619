/*
 * Singleton descriptor for the Bluetooth condition type. Its private constructor passes the name,
 * icon and description resources to the base descriptor, and createCondition returns a condition
 * that matches any device until it is configured.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class BluetoothActivationConditionDescriptor extends BaseConditionDescriptor<BluetoothActivationCondition> {
    public static final BluetoothActivationConditionDescriptor INSTANCE = new BluetoothActivationConditionDescriptor();
    private BluetoothActivationConditionDescriptor() {
        super(R.string.bluetooth_condition_name, R.drawable.ic_bluetooth, R.string.bluetooth_condition_description);
    }

    @Override
    public BluetoothActivationCondition createCondition(Context context) {
        return new BluetoothActivationCondition();
    }

}
