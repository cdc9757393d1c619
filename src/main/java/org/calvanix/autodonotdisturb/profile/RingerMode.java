/*
 * Lists the ringer choices with their AudioManager ringer mode numbers, a display string resource
 * and whether the mode silences the phone. DONT_CHANGE and REVERT carry -1, which
 * AudioStateManager skips when applying.
 */
package org.calvanix.autodonotdisturb.profile;

import android.media.AudioManager;

import org.calvanix.autodonotdisturb.R;

import com.google.gson.annotations.SerializedName;

public enum RingerMode {
    @SerializedName("SILENT")
    SILENT(AudioManager.RINGER_MODE_SILENT, R.string.k4, true),
    @SerializedName("NORMAL")
    NORMAL(AudioManager.RINGER_MODE_NORMAL, R.string.i4, false),
    @SerializedName("VIBRATE")
    VIBRATE(AudioManager.RINGER_MODE_VIBRATE, R.string.l4, true),
    @SerializedName("DONT_CHANGE")
    DONT_CHANGE(-1, R.string.h4, false),
    @SerializedName("REVERT")
    REVERT(-1, R.string.j4, false);

    private int modeNumber;
    private int nameResID;
    /**
     * True only for SILENT and VIBRATE.
     */
    private boolean isSilenced;

    RingerMode(int modeNumber, int nameResID, boolean isSilenced) {
        this.modeNumber = modeNumber;
        this.nameResID = nameResID;
        this.isSilenced = isSilenced;
    }

    public int getModeNumber() {
        return modeNumber;
    }

    public int getNameResID() {
        return nameResID;
    }

    public boolean isSilenced() {
        return this.isSilenced;
    }

    /**
     * Returns the first match in declaration order, so -1 gives DONT_CHANGE. Any other unknown
     * number gives null, which getCurrentProfile turns into DONT_CHANGE.
     */
    public static RingerMode fromNumber(int num) {
        for (RingerMode mode : values()) {
            if (num == mode.getModeNumber()) {
                return mode;
            }
        }
        return null;
    }
}
