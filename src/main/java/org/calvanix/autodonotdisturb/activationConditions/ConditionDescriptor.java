/*
 * Describes one kind of condition for display, with a title, summary and icon, and creates new
 * instances of the condition type T.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

public interface ConditionDescriptor<T extends ActivationCondition>
{
    String getTitle( Context context );

    String getSummary( Context context );

    int getIconResId( Context context );

    T createCondition( Context context );
}
