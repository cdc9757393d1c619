/*
 * Condition group whose children are combined by an AND or OR operator, with checks for
 * compatibility with another group and insertion of children at an index.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

public interface GroupedActivationCondition extends ConditionGroup, ConditionCollection
{
    Operator getOperator();

    boolean isCompatibleWith( GroupedActivationCondition condition );

    void setOperator( Context context, Operator operator );

    void addConditions( Context context, int index, ActivationCondition... condition );

    enum Operator
    {
        AND, OR, UNDEFINED
    }
}
