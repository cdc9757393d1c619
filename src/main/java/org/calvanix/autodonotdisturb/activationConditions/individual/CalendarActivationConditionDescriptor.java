/*
 * Descriptor for the calendar condition type; it hands its name, icon and description resources to
 * the base descriptor, and createCondition returns an unconfigured calendar condition. The
 * conditions use the shared INSTANCE, though the public constructor allows other instances, unlike
 * the Bluetooth and group descriptors.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class CalendarActivationConditionDescriptor extends BaseConditionDescriptor<CalendarActivationCondition> {
    public static final CalendarActivationConditionDescriptor INSTANCE = new CalendarActivationConditionDescriptor();

    public CalendarActivationConditionDescriptor() {
        super(R.string.calendar_condition_name, R.drawable.ic_calendar, R.string.calendar_condition_description);
    }

    @Override
    public CalendarActivationCondition createCondition(Context context) {
        return new CalendarActivationCondition();
    }
}
