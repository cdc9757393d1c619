/*
 * Gathers the shared descriptor instances of the condition kinds into one array.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

import org.calvanix.autodonotdisturb.activationConditions.group.GroupConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.BluetoothActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.CarUIModeActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.DeviceChargingConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.NotActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.TimeActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiOrLocationConditionDescriptor;

public class ConditionDescriptors
{
    /**
     * Builds a new array on each call, so a caller may reorder or change it without affecting
     * later calls, while the ten descriptors inside are the same static INSTANCE objects every
     * time.
     */
    public static ConditionDescriptor[] getAll( final Context context )
    {
        // Order is fixed: the group and NOT descriptors come first, then the eight individual ones
        // from time through car UI mode.
        return new ConditionDescriptor[]{GroupConditionDescriptor.INSTANCE,
                NotActivationConditionDescriptor.INSTANCE,
                TimeActivationConditionDescriptor.INSTANCE,
                CalendarActivationConditionDescriptor.INSTANCE,
                WifiActivationConditionDescriptor.INSTANCE,
                LocationActivationConditionDescriptor.INSTANCE,
                WifiOrLocationConditionDescriptor.INSTANCE,
                BluetoothActivationConditionDescriptor.INSTANCE,
                DeviceChargingConditionDescriptor.INSTANCE,
                CarUIModeActivationConditionDescriptor.INSTANCE
        };
    }
}
