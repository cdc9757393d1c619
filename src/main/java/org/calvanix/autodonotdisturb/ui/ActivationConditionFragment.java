/*
 * Base fragment that holds one typed activation condition of a profile and a repeat count used to
 * build its description. The condition survives recreation only by its unique ID: saveState writes
 * the ID into the bundle, and restoreState looks it up again in the profile it is given.
 * getDescription shortens the text from buildDescription to at most 25 characters for display.
 */
package org.calvanix.autodonotdisturb.ui;

import android.content.Context;
import android.os.Bundle;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.profiles.Profile;

public class ActivationConditionFragment<T extends ActivationCondition> extends ProfileFragment {

    /**
     * Shared with subclasses, which read and change it from UI listeners; it can be null, and each
     * use in subclasses checks for that first.
     */
    protected volatile T activationCondition;
    private int repeatCount;

    public ActivationConditionFragment(){
        super();
        this.repeatCount = 0;
    }

    @Override
    public void restoreState(Bundle savedInstanceState, Profile profile) {
        super.restoreState(savedInstanceState, profile);
        if(savedInstanceState != null) {
            String activationConditionID = savedInstanceState.getString("activationConditionID");
            // If the bundle holds no ID or no profile is given, the current condition is left
            // unchanged.
            if(activationConditionID != null && profile != null) {
                try {
                    activationCondition = (T) profile.getActivationCondition(activationConditionID);
                }catch(ClassCastException e){
                    activationCondition = null;
                }
            }
        }
    }

    public T getActivationCondition() {
        return activationCondition;
    }

    public String getDescription(Context context) {
        String desc = buildDescription(context);
        if(desc.length() > 25){
            // Keeps the last 22 characters behind "...", so the result is exactly 25 characters; a
            // 30-character text loses its first 8 characters.
            desc = "..." + desc.substring(desc.length() - 25 + 3, desc.length());
        }
        return desc;
    }

    public int getRepeatCount(){return repeatCount;}

    public String buildDescription(Context context){
        // One M6 string followed by one N6 string per repeat, so a repeat count of 0 gives M6
        // alone.
        StringBuilder repetitionSb = new StringBuilder(context.getString(R.string.M6));
        for(int i=0;i<repeatCount;i++) repetitionSb.append(context.getString(R.string.N6));

        return repetitionSb.toString();
    }

    public void setActivationCondition(T activationCondition) {
        this.activationCondition = activationCondition;
    }

    public void setRepeatCount(int count){
        this.repeatCount = count;
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
        // With no condition nothing is written, and a later restoreState then keeps whatever
        // condition the fragment already has.
        if (activationCondition != null) savedInstanceState.putString("activationConditionID", activationCondition.getUniqueId());
    }
}
