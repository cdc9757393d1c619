/*
 * Singleton descriptor for the group condition type; it passes its name, icon and description
 * resources to the base descriptor and creates new, empty groups.
 */
package org.calvanix.autodonotdisturb.activationConditions.group;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;

public class GroupConditionDescriptor extends BaseConditionDescriptor {
    public static final GroupConditionDescriptor INSTANCE = new GroupConditionDescriptor();

    private GroupConditionDescriptor() {
        super(R.string.group_condition_name, R.drawable.ic_group, R.string.group_condition_description);
    }

    @Override
    public ActivationCondition createCondition(Context context) {
        // New groups start as UNDEFINED, which is compatible with any operator and evaluates as
        // AND.
        return new GroupActivationConditionImpl(GroupedActivationCondition.Operator.UNDEFINED);
    }

}
