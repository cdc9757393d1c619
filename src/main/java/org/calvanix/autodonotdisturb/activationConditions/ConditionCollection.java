/*
 * Contract for conditions that own child conditions, with ways to look children up by id or as
 * single conditions, add and remove them, and list descriptors for children.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

import com.google.android.gms.common.util.Predicate;

import java.util.List;
import java.util.Map;

import org.calvanix.autodonotdisturb.profiles.Profile;

public interface ConditionCollection extends ActivationCondition
{
    Map<String, ActivationCondition> getConditionsByUniqueId();

    void removeAll( Context context, Profile profile );

    Map<String, SingleActivationCondition> getSingleConditions();

    List<ActivationCondition> getChildConditions();

    void removeCondition( Context context, ActivationCondition child, Profile profile );

    void addCondition( Context context, ActivationCondition child );

    /**
     * Predicate here is the Play services utility interface, not java.util.function.Predicate.
     */
    void removeConditions( Context context, Predicate<ActivationCondition> predicate, Profile profile );

    List<ConditionDescriptor> getChildDescriptors( Context context );

    boolean isFull( Context context );
}
