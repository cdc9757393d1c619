/*
 * Descriptor for the time condition, shared through INSTANCE: two string resources and a drawable
 * resource go to the base class, and createCondition returns a new TimeActivationCondition with
 * its default window.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class TimeActivationConditionDescriptor extends BaseConditionDescriptor<TimeActivationCondition> {
    public static final TimeActivationConditionDescriptor INSTANCE = new TimeActivationConditionDescriptor();

    public TimeActivationConditionDescriptor() {
        super(R.string.R1,R.drawable.cap_w1,R.string.h1);
    }


    @Override
    public TimeActivationCondition createCondition(Context context) {
        return new TimeActivationCondition();
    }
}
