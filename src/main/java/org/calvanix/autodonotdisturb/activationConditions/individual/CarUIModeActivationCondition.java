/*
 * Activation condition with no settings that matches whenever CarModeUtil.isCarMode reports the
 * device in car mode; it has no configuration screen, and its refresh and applyToProfile do
 * nothing.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.util.CarModeUtil;

public class CarUIModeActivationCondition extends SingleActivationCondition {

    @Override
    public EvaluationResult checkState(Context context, ConditionContext conditionContext, Profile associatedProfile, ProfileChecker.CheckState state) {
        // Car mode is read again at every check and turned straight into a match or no match.
        return new EvaluationResult(CarModeUtil.isCarMode(context));
    }

    /**
     * There is nothing to configure, so no screen is opened and repeatCount is unused.
     */
    @Override
    public void promptUser(Profile profile, Activity context, int repeatCount) {
        //Don't need to do anything!
    }

    @Override
    public void applyToProfile(Context context, Profile profile) {

    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.car_mode_condition_title);
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return CarUIModeActivationConditionDescriptor.INSTANCE;
    }

    @Override
    public void refresh(Context context) {

    }

    @Override
    public String getSummary(Context context) {
        // The title and summary are fixed strings because the condition holds no state.
        return context.getString(R.string.car_mode_summary);
    }

    @Override
    public double getPriority() {
        // The same fixed priority as the calendar condition.
        return 2;
    }
}
