/*
 * Combines child activation conditions with an AND or OR operator, and evaluation treats an
 * undefined operator as AND. Children are added through addConditions, which attaches this group's
 * OwnerNotifier to each child, and removed through removeCondition, which detaches it. refresh
 * reattaches the notifier to every child, creating it first if it is null. Callers read the
 * children through getChildConditions, which hands out an unmodifiable copy, so they can loop over
 * it while the group changes its own list. The conditions and operator are stored with Gson under
 * the names conditions and type.
 */
package org.calvanix.autodonotdisturb.activationConditions.group;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.BaseActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptors;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.MatchState;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.ui.ConditionsFragment;
import org.calvanix.autodonotdisturb.ui.MainActivity;

public class GroupActivationConditionImpl extends ContainerActivationConditionBase implements GroupedActivationCondition{

    @SerializedName("conditions")
    protected List<ActivationCondition> conditions = new ArrayList<ActivationCondition>();

    @SerializedName("type")
    private Operator operator = GroupedActivationCondition.Operator.UNDEFINED;

    /**
     * Transient, so Gson neither writes nor reads it; refresh recreates it when it is null.
     */
    private transient BaseActivationCondition.OwnerNotifier changeListener;

    public GroupActivationConditionImpl(Operator operator) {
        this.operator = operator;
        this.conditions = new ArrayList<ActivationCondition>();
        changeListener = new BaseActivationCondition.OwnerNotifier(this);
    }

    @Override
    public List<ActivationCondition> getChildConditions() {
        // A fresh copy is made on each call. Mutating the returned list throws, and later changes
        // to the group are not reflected in it.
        return Collections.unmodifiableList(new ArrayList<ActivationCondition>(this.conditions));
    }

    @Override
    public boolean isFull(Context context) {
        // A group never reports itself full, so any number of children may be added.
        return false;
    }

    @Override
    public boolean isCompatibleWith(GroupedActivationCondition activationCondition) {
        // Example: UNDEFINED with OR is compatible, AND with AND is compatible, and AND with OR is
        // not.
        if (activationCondition.getOperator().equals(Operator.UNDEFINED) || this.getOperator().equals(Operator.UNDEFINED)) return true;
        return activationCondition.getOperator().equals(this.getOperator());
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.group_condition_title, getChildConditions().size());
    }

    @Override
    public void removeCondition(Context context, ActivationCondition condition, Profile associatedProfile) {
        //Remove the old one if it exists
        conditions.remove(condition);
        condition.activate(context, associatedProfile);
        // Detaching this group's notifier means later edits to the removed condition no longer
        // reach the group. The condition is activated and detached even if it was not in the list.
        condition.removeListener(changeListener);
        notifyListeners(context);
    }

    @Override
    public MatchState evaluate(ConditionContext context) {
        List<ActivationCondition> childConditions = getChildConditions();
        // An empty group returns MATCHED whatever its operator.
        if (childConditions.size() < 1) return MatchState.MATCHED;
        // UNDEFINED, the operator a new group gets from its descriptor, evaluates as AND.
        boolean useAndComparison = getOperator().equals(Operator.AND) || getOperator().equals(Operator.UNDEFINED);

        MatchState result;
        // Bypassed children are not evaluated and count as MATCHED. The first child seeds the
        // result and the rest are folded in order, so three children under AND give
        // first.and(second).and(third).
        if (childConditions.get(0).isBypassed()) {
            result = MatchState.MATCHED;
        } else {
            result = childConditions.get(0).evaluate(context);
        }
        for(int i = 1; i < childConditions.size(); i++) {
            ActivationCondition subCondition = childConditions.get(i);
            MatchState subConditionResult;
            if (subCondition.isBypassed()) {
                subConditionResult = MatchState.MATCHED;
            } else {
                subConditionResult = subCondition.evaluate(context);
            }
            if (useAndComparison) {
                result = result.and(subConditionResult);
            } else {
                result = result.or(subConditionResult);
            }
        }
        return result;
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return GroupConditionDescriptor.INSTANCE;
    }

    @Override
    public void activate(Context context, Profile associatedProfile) {
        for(ActivationCondition subCondition : getChildConditions()) {
            subCondition.activate(context, associatedProfile);
        }
    }

    @Override
    public void promptUser(Profile profile, Activity context, int repeatCount) {
        // Only MainActivity can host the fragment, and with any other activity this does nothing.
        // The nested screen gets repeatCount + 1, whereas the individual conditions pass
        // repeatCount through unchanged.
        if (!(context instanceof MainActivity)) return;
        ConditionsFragment conditionsFragment = new ConditionsFragment();
        conditionsFragment.setProfile(profile);
        conditionsFragment.setActivationCondition(this);
        conditionsFragment.setRepeatCount(repeatCount + 1);
        ((MainActivity) context).showFragment(-1, context.getString(R.string.group_condition_screen_title), conditionsFragment, true, false);
    }

    @Override
    public String getSummary(Context context) {
        List<ActivationCondition> conditions = getChildConditions();
        int numConditions = conditions.size();
        Operator activeOperator = getOperator();
        // UNDEFINED falls through to the AND summary, in line with how evaluate treats it.
        if (activeOperator.equals(Operator.OR)) {
            return context.getString(R.string.group_or_summary, numConditions);
        } else {
            return context.getString(R.string.group_and_summary, numConditions);
        }
    }

    @Override
    public List<ConditionDescriptor> getChildDescriptors(Context context) {
        // Every known descriptor is offered, so a group can hold any condition type, including
        // other groups.
        return Arrays.asList(ConditionDescriptors.getAll(context));
    }

    @Override
    public List<ActivationCondition> getConditions() {
        return getChildConditions();
    }

    @Override
    public boolean hasConditions(Context context) {
        return getChildConditions().size() > 0;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public void setOperator(Context context, Operator operator) {
        this.operator = operator;
        // Changing the operator alters evaluate's result without touching any child, so listeners
        // are notified here.
        notifyListeners(context);
    }

    @Override
    public void refresh(Context context) {
        if (changeListener == null) {
            changeListener = new BaseActivationCondition.OwnerNotifier(this);
        }
        //Replace the listener to ensure it's connected
        for(ActivationCondition subCondition : getChildConditions()) {
            subCondition.replaceListener(BaseActivationCondition.OwnerNotifier.class, changeListener);
        }
    }

    @Override
    public String getDescription(Context context) {
        // UNDEFINED yields an empty description, whereas getSummary falls back to the AND text.
        switch (getOperator()) {
            case AND: return context.getString(R.string.group_and_description);
            case OR: return context.getString(R.string.group_or_description);
            default: return "";
        }
    }

    @Override
    public void addConditions(Context context, int index, ActivationCondition... conditions) {
        // An index at or past the end appends: with 3 children, index 5 adds the new ones after
        // the third. A negative index makes ArrayList.addAll throw IndexOutOfBoundsException.
        if (index < this.conditions.size()) {
            this.conditions.addAll(index, Arrays.asList(conditions));
        } else {
            this.conditions.addAll(Arrays.asList(conditions));
        }
        // Each new child gets this group's notifier, and listeners then hear one notification for
        // the whole batch.
        for(ActivationCondition condition : conditions) {
            //Replace any old listeners
            condition.replaceListener(BaseActivationCondition.OwnerNotifier.class, changeListener);
        }
        notifyListeners(context);
    }

    @Override
    public void addCondition(Context context, ActivationCondition activationCondition) {
        // Passing the current size always appends.
        addConditions(context, getChildConditions().size(), activationCondition);
    }

    public GroupActivationConditionImpl(Context context, GroupedActivationCondition.Operator operator, List<ActivationCondition> conditions) {
        this.operator = operator;
        // The notifier must exist before addCondition runs, since addConditions attaches it to
        // each child; the list itself comes from the field initializer. Each added child fires its
        // own notification.
        changeListener = new BaseActivationCondition.OwnerNotifier(this);
        for(ActivationCondition condition : conditions) {
            addCondition(context, condition);
        }
    }
}
