/*
 * Singleton descriptor for the NOT container: two string resources and a drawable resource go to
 * the base class, and createCondition returns a new empty NotActivationCondition on each call.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class NotActivationConditionDescriptor extends BaseConditionDescriptor<NotActivationCondition> {
    public static final NotActivationConditionDescriptor INSTANCE = new NotActivationConditionDescriptor();

    private NotActivationConditionDescriptor() {
        super(R.string.Q1,R.drawable.cap_t1,R.string.g1);
    }

    @Override
    public NotActivationCondition createCondition(Context context) {
        return new NotActivationCondition();
    }
}
