/*
 * Shared tree operations for activation conditions that hold children: bulk removal, removal by
 * predicate, and flattening into maps keyed by unique id. Every method reads the children through
 * getChildConditions, which the subclass supplies, and the removal methods act through the
 * subclass's removeCondition. The three methods other than removeAll recurse into any child that
 * is itself a ConditionCollection, so nested collections are handled at any depth. When a subclass
 * such as the group implementation returns a copy from getChildConditions, removing children
 * inside these loops does not disturb the iteration.
 */
package org.calvanix.autodonotdisturb.activationConditions.group;

import android.content.Context;

import com.google.android.gms.common.util.Predicate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.BaseActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.ConditionCollection;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.profiles.Profile;

public abstract class ContainerActivationConditionBase extends BaseActivationCondition implements ConditionCollection {

    @Override
    public void removeAll(Context context, Profile associatedProfile) {
        // Each child is removed in list order, and listeners are notified once more after the
        // loop.
        List<ActivationCondition> availableConditions = getChildConditions();
        // Only direct children are removed here, and a nested collection is removed as one child
        // rather than emptied first.
        for(ActivationCondition subCondition : availableConditions) {
            removeCondition(context, subCondition, associatedProfile);
        }
        notifyListeners(context);
    }

    @Override
    public Map<String, SingleActivationCondition> getSingleConditions() {
        // Keys are unique ids, so if two leaves share an id, the one met later in the walk
        // replaces the earlier one. The collection's own id is not added; only leaves are.
        Map<String, SingleActivationCondition> singleConditions = new HashMap<String, SingleActivationCondition>();
        List<ActivationCondition> holdingConditions = getChildConditions();
        for(ActivationCondition activationCondition : holdingConditions) {
            if (activationCondition instanceof SingleActivationCondition) {
                singleConditions.put(activationCondition.getUniqueId(), (SingleActivationCondition) activationCondition);
            } else if (activationCondition instanceof ConditionCollection) {
                //Got another collection - add all sub-conditions
                ConditionCollection childCollection = (ConditionCollection) activationCondition;
                // The nested result is merged into the same map, so a leaf at any depth ends up at
                // the top level.
                Map<String, SingleActivationCondition> childCollectionItems = childCollection.getSingleConditions();
                singleConditions.putAll(childCollectionItems);
            }
            //We will ignore other types...
        }
        return singleConditions;
    }

    @Override
    public void removeConditions(Context context, Predicate<ActivationCondition> forCondition, Profile associatedProfile) {
        List<ActivationCondition> children = getChildConditions();
        for(ActivationCondition child : children) {
            // A child can match the predicate and also be a collection. Then it is removed itself
            // and its own children are still searched.
            if (forCondition.apply(child)) {
                //Matched
                removeCondition(context, child, associatedProfile);
            }
            if (child instanceof ConditionCollection) {
                //Also check sub-collection
                ((ConditionCollection) child).removeConditions(context, forCondition, associatedProfile);
            }
        }
    }

    @Override
    public Map<String, ActivationCondition> getConditionsByUniqueId() {
        Map<String, ActivationCondition> conditionContainer = new HashMap<String, ActivationCondition>();
        // Unlike getSingleConditions, this map includes the container itself, and each nested
        // collection contributes whatever its own getConditionsByUniqueId returns, which for this
        // base includes that collection too. Example: group G holding leaf A and group H, with H
        // holding leaf B, yields keys for G, A, H and B.
        conditionContainer.put(getUniqueId(), this);
        List<ActivationCondition> subConditions = getChildConditions();
        for(ActivationCondition subCondition : subConditions) {
            if (subCondition instanceof ConditionCollection) {
                Map<String, ActivationCondition> nestedConditions = ((ConditionCollection) subCondition).getConditionsByUniqueId();
                conditionContainer.putAll(nestedConditions);
            } else {
                conditionContainer.put(subCondition.getUniqueId(), subCondition);
            }
        }
        return conditionContainer;
    }
}
