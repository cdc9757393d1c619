/*
 * Singleton descriptor for the car UI mode condition: it hands its base class two string resources
 * and a drawable resource, and createCondition builds a fresh CarUIModeActivationCondition on
 * every call without using the context.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class CarUIModeActivationConditionDescriptor extends BaseConditionDescriptor<CarUIModeActivationCondition> {
    public static final CarUIModeActivationConditionDescriptor INSTANCE = new CarUIModeActivationConditionDescriptor();

    private CarUIModeActivationConditionDescriptor() {
        super(R.string.X0,R.drawable.w1,R.string.c1);
    }

    @Override
    public CarUIModeActivationCondition createCondition(Context context) {
        return new CarUIModeActivationCondition();
    }
}
