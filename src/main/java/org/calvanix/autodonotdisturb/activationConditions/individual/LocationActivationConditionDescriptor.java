/*
 * Singleton descriptor for the location condition: its private constructor passes two string
 * resources and a drawable resource to the base class, and createCondition returns a new
 * LocationActivationCondition holding its placeholder region.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.content.Context;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.BaseConditionDescriptor;

public class LocationActivationConditionDescriptor extends BaseConditionDescriptor<LocationActivationCondition> {
    public static final LocationActivationConditionDescriptor INSTANCE = new LocationActivationConditionDescriptor();

    private LocationActivationConditionDescriptor() {
        super(R.string.B1,R.drawable.cap_u1,R.string.f1);
    }

    @Override
    public LocationActivationCondition createCondition(Context context) {
        return new LocationActivationCondition();
    }
}
