/*
 * Condition that contains other conditions and can describe them and report whether it has any.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

import java.util.List;

public interface ConditionGroup extends ActivationCondition
{
    List<ActivationCondition> getConditions();

    String getDescription( Context context );

    boolean hasConditions( Context context );
}
