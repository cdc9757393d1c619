/*
 * Ranks profiles on five levels from -2 (VERY_LOW) to 2 (VERY_HIGH), and each constant carries a
 * string resource for its display name. The comparison methods look only at the level, and the
 * serialized names match the constant names. getDefault gives NORMAL, which ProfileData uses when
 * no priority is stored.
 */
package org.calvanix.autodonotdisturb.profiles;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.R;

public enum ProfilePriority {

    @SerializedName("VERY_LOW")
    VERY_LOW(-2, R.string.V3),

    @SerializedName("LOW")
    LOW(-1, R.string.S3),

    @SerializedName("NORMAL")
    NORMAL(0, R.string.T3),

    @SerializedName("HIGH")
    HIGH(1, R.string.R3),

    @SerializedName("VERY_HIGH")
    VERY_HIGH(2, R.string.U3);

    private int level;
    private int resID;

    ProfilePriority(int level, int stringResID){
        this.level = level;
        this.resID = stringResID;
    }

    /**
     * Comparing with null throws a NullPointerException, because compareTo.level is read directly.
     */
    public boolean isSamePriority(ProfilePriority compareTo){
        return this.level == compareTo.level;
    }

    public boolean isHigherPriorityThan(ProfilePriority compareTo){
        return this.level > compareTo.level;
    }

    public boolean isLowerPriorityThan(ProfilePriority compareTo){
        return this.level < compareTo.level;
    }

    public int getStringResID(){
        return resID;
    }

    public static ProfilePriority getDefault(){
        return NORMAL;
    }
}
