/*
 * Describes a combined condition that is met when either the Wi-Fi condition or the location
 * condition holds. Each call to createCondition builds a new OR group and adds one new
 * WifiActivationCondition, then one new LocationActivationCondition, passing the context to
 * addCondition.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.group.GroupActivationConditionImpl;

public class WifiOrLocationConditionDescriptor extends BaseConditionDescriptor<GroupedActivationCondition> {
    public static final WifiOrLocationConditionDescriptor INSTANCE = new WifiOrLocationConditionDescriptor();

    public WifiOrLocationConditionDescriptor(){
        super(R.string.T1, R.drawable.c2, R.string.j1);
    }

    @Override
    public GroupedActivationCondition createCondition(Context context) {
        // Each call returns a separate group with its own child conditions.
        GroupActivationConditionImpl condition = new GroupActivationConditionImpl(GroupedActivationCondition.Operator.OR);
        condition.addCondition(context, new WifiActivationCondition());
        condition.addCondition(context, new LocationActivationCondition());
        return condition;
    }
}
