/*
 * Supplies a descriptor's title, summary and icon from three Android resource ids fixed at
 * construction, leaving createCondition to subclasses.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

public abstract class BaseConditionDescriptor<T extends ActivationCondition> implements ConditionDescriptor<T>
{
    private int titleResId;
    private int iconResId;
    private int summaryResId;

    public BaseConditionDescriptor( int titleResId, int iconResId, int summaryResId )
    {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.summaryResId = summaryResId;
    }

    @Override
    public String getSummary( final Context context )
    {
        // Resolved on each call through the given context, so the text follows that context's
        // current locale.
        return context.getString( summaryResId );
    }

    @Override
    public int getIconResId( final Context context )
    {
        return iconResId;
    }

    @Override
    public String getTitle( final Context context )
    {
        return context.getString( titleResId );
    }
}
