/*
 * Container condition that wraps at most one child and matches when the child does not, as negated
 * by MatchState.not, while an empty container matches. addCondition stores the child and hooks an
 * OwnerNotifier onto it so the child's changes reach this container's listeners; removeCondition
 * and activate detach that notifier, and refresh reattaches it. Title, summary and descriptor text
 * wrap the child's own text in a format string. The descriptors offered for picking a child leave
 * out this type, so one negation cannot be placed directly inside another.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.BaseActivationCondition.OwnerNotifier;
import org.calvanix.autodonotdisturb.activationConditions.ConditionCollection;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptors;
import org.calvanix.autodonotdisturb.activationConditions.ConditionGroup;
import org.calvanix.autodonotdisturb.activationConditions.MatchState;
import org.calvanix.autodonotdisturb.activationConditions.group.ContainerActivationConditionBase;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.ui.ActivationConditionListFragment;
import org.calvanix.autodonotdisturb.ui.MainActivity;

//applies if the inverted conditions are false
public class NotActivationCondition extends ContainerActivationConditionBase implements ConditionGroup, ConditionCollection {


    /**
     * Serialized under invertedCondition; null means empty, which getChildConditions, isFull and
     * evaluate all treat as having no child.
     */
    @SerializedName("invertedCondition")
    private ActivationCondition invertedCondition;


    public NotActivationCondition() {
    }

    /**
     * Transient, so Gson skips it when saving and loading; refresh recreates it if it is null.
     */
    private transient OwnerNotifier stateListener = new OwnerNotifier(this);


    @Override
    public List<ActivationCondition> getChildConditions() {
        ArrayList<ActivationCondition> conditions = new ArrayList<>();
        if (null != invertedCondition) conditions.add(invertedCondition);
        return conditions;
    }

    @Override
    public String getTitle(Context context) {
        if (null != invertedCondition) {
            return context.getString(R.string.x1,
                    invertedCondition.getTitle(context));
        }
        return context.getString(R.string.y1);
    }

    @Override
    public void removeCondition(Context context, ActivationCondition condition, Profile profile) {
        // Only removes the child when it equals the condition passed; any other argument leaves
        // this container untouched and sends no notification.
        if (null != invertedCondition && invertedCondition.equals(condition)) {
            // The child's activate step runs with the profile before the notifier is detached and
            // the field cleared.
            invertedCondition.activate(context, profile);
            invertedCondition.removeListener(stateListener);
            invertedCondition = null;
            notifyListeners(context);
        }
    }

    @Override
    public MatchState evaluate(ConditionContext conditionContext) {
        if (null == invertedCondition){
            return MatchState.MATCHED;
        }
        return invertedCondition.evaluate(conditionContext).not();
    }

    @Override
    public ConditionDescriptor getDescriptor(final Context context) {
        // Builds a new anonymous descriptor on each call that reads invertedCondition when its
        // methods run, so it follows later changes to the child; its createCondition always yields
        // a fresh empty NOT through the shared descriptor.
        return new ConditionDescriptor() {
            @Override
            public String getTitle(Context context) {
                if (null != invertedCondition) {
                    return context.getString(R.string.x1,
                            invertedCondition.getDescriptor(context).getTitle(context));
                }
                return NotActivationConditionDescriptor.INSTANCE.getTitle(context);
            }

            @Override
            public ActivationCondition createCondition(Context context) {
                return NotActivationConditionDescriptor.INSTANCE.createCondition(context);
            }

            @Override
            public int getIconResId(Context context) {
                if (null != invertedCondition) {
                    // The icon is the child's own icon; only the title and summary get the
                    // R.string.x1 wrapping.
                    return invertedCondition.getDescriptor(context).getIconResId(context);
                }
                return NotActivationConditionDescriptor.INSTANCE.getIconResId(context);
            }

            @Override
            public String getSummary(Context context) {
                if (null != invertedCondition) {
                    return context.getString(R.string.x1,
                            invertedCondition.getDescriptor(context).getSummary(context));
                }
                return NotActivationConditionDescriptor.INSTANCE.getSummary(context);
            }
        };
    }

    @Override
    public void activate(Context context, Profile profile) {
        if (null != invertedCondition) {
            invertedCondition.activate(context, profile);
            // activate leaves the child in place but stops it notifying this container until
            // refresh reattaches the notifier.
            invertedCondition.removeListener(stateListener);
        }
    }

    @Override
    public void addCondition(Context context, ActivationCondition condition) {
        // Replaces any existing child without detaching the notifier from the old one or running
        // its activate step; the condition passed must be non-null, since addListener is called on
        // it.
        this.invertedCondition = condition;
        invertedCondition.addListener(stateListener);
        notifyListeners(context);
    }

    @Override
    public void promptUser(Profile profile, Activity activity, int repeatCounter) {

        if (null != invertedCondition) {
            // A set child opens its own editor; an empty container instead shows the list fragment
            // for choosing one, casting the activity to MainActivity.
            invertedCondition.promptUser(profile, activity, repeatCounter);
        } else {
            ActivationConditionListFragment activationConditionListFragment = new ActivationConditionListFragment();
            activationConditionListFragment.setProfile(profile);
            activationConditionListFragment.setActivationCondition(this);
            activationConditionListFragment.setRepeatCount(repeatCounter);
            ((MainActivity) activity).showFragment(-1,
                    activity.getString(R.string.A8),
                    activationConditionListFragment, true, false
            );
        }
    }

    @Override
    public String getSummary(Context context) {
        if (null != invertedCondition) {
            return context.getString(R.string.L1,
                    invertedCondition.getSummary(context));
        }
        return context.getString(R.string.M1);
    }

    @Override
    public List<ConditionDescriptor> getChildDescriptors(Context context) {
        List<ConditionDescriptor> descriptors = new ArrayList<>();
        // Starts from every registered descriptor and loops over a copy, so removing from
        // descriptors during the loop does not throw ConcurrentModificationException.
        descriptors.addAll(Arrays.asList(ConditionDescriptors.getAll(context)));
        //remove this from the list of descriptors - prevent not(not(...
        for (ConditionDescriptor conditionDescriptor : new ArrayList<>(descriptors)) {
            if (conditionDescriptor instanceof NotActivationConditionDescriptor)
                descriptors.remove(conditionDescriptor);
        }
        return descriptors;
    }

    @Override
    public boolean isFull(Context context) {
        return invertedCondition != null;
    }

    @Override
    public List<ActivationCondition> getConditions() {
        List<ActivationCondition> conditions = new ArrayList<>();
        // Returns the grouped child's own conditions list when the child is a ConditionGroup; any
        // other child, or no child, gives a new empty list.
        if (null != invertedCondition && invertedCondition instanceof ConditionGroup){
            ConditionGroup group = (ConditionGroup) invertedCondition;
            return group.getConditions();
        }
        return conditions;
    }

    @Override
    public boolean hasConditions(Context context) {
        return null != invertedCondition
                && invertedCondition instanceof ConditionGroup //could be a location condition
                && ((ConditionGroup) invertedCondition).hasConditions(context);
    }

    @Override
    public void refresh(Context context) {
        // Guards the case where the transient field is null before it is reattached below.
        if (null == stateListener){
            stateListener=new OwnerNotifier(this);
        }
        if (null != invertedCondition) {
            invertedCondition.refresh(context);
            // Refreshes the child first, then replaces the child's OwnerNotifier listener with
            // this container's current one.
            invertedCondition.replaceListener(OwnerNotifier.class,stateListener);
        }
    }

    @Override
    public String getDescription(Context context) {
        // Only a ConditionGroup child supplies a description for the R.string.l1 format; a single
        // condition or no child gives the R.string.m1 text.
        if (null != invertedCondition && invertedCondition instanceof ConditionGroup) {
            ConditionGroup group = (ConditionGroup) invertedCondition;
            return context.getString(R.string.l1,group.getDescription(context));
        }
        return context.getString(R.string.m1);
    }
}
