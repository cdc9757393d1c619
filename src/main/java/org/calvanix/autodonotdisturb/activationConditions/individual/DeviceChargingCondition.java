/*
 * Activation condition that matches while the battery reports charging or full, read from the
 * sticky battery broadcast on each check. It keeps no state of its own, so applying, prompting and
 * refreshing do nothing, and its descriptor is always the shared DeviceChargingConditionDescriptor
 * instance.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.Profile;

public class DeviceChargingCondition extends SingleActivationCondition {
    @Override
    public EvaluationResult checkState(Context context, ConditionContext conditionContext, Profile profile, ProfileChecker.CheckState state) {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything; if none is available the null result throws inside the try below and the check
        // reports false.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        try {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging; a missing status defaults to -1, which matches
            // neither constant and so gives false.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            Log.d("AutoDoNotDisturb", "Currently charging: "+isCharging);

            return new EvaluationResult(isCharging);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("AutoDoNotDisturb","Err",e);
            return new EvaluationResult(false);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.v1);
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return DeviceChargingConditionDescriptor.INSTANCE;
    }

    @Override
    public void applyToProfile(Context context, Profile profile) {
        //does nothing
    }

    @Override
    public void promptUser(Profile profile, Activity activity, int repeatCounter) {
        //does nothing
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(R.string.I1);
    }

    @Override
    public void refresh(Context context) {
        //does nothing
    }

    @Override
    public double getPriority() {
        // Returns 1, between the time condition's 0 and the location condition's 100 in this
        // package.
        return 1;
    }
}
