/*
 * Lists the DND choices a profile can hold, each with its NotificationManager interruption filter
 * number and display string resources, plus checks of the API level. DONT_CHANGE and REVERT share
 * filter number -1: AudioStateManager skips that number on apply, and fromNumber resolves it to
 * DONT_CHANGE. Gson stores the constants under the names in their annotations.
 */
package org.calvanix.autodonotdisturb.profile;

import android.app.NotificationManager;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.R;

public enum  DndMode {
    @SerializedName("TOTAL_SILENCE")
    TOTAL_SILENCE(NotificationManager.INTERRUPTION_FILTER_NONE, R.string.O0, R.string.R0),
    @SerializedName("ALARMS")
    ALARMS(
            NotificationManager.INTERRUPTION_FILTER_ALARMS, R.string.J0, R.string.P0),
    @SerializedName("PRIORITY")
    PRIORITY(
            NotificationManager.INTERRUPTION_FILTER_PRIORITY, R.string.M0, R.string.Q0),
    /**
     * INTERRUPTION_FILTER_ALL lets every notification interrupt, which is DND switched off.
     */
    @SerializedName("OFF")
    OFF(NotificationManager.INTERRUPTION_FILTER_ALL, R.string.L0),
    @SerializedName("DONT_CHANGE")
    DONT_CHANGE(-1, R.string.K0),
    @SerializedName("REVERT")
    REVERT(-1, R.string.N0);

    private int modeNumber;
    private int nameResID;
    /**
     * This name is shown from API 28 on; the two-argument constructor sets it equal to nameResID.
     */
    private int nameResIDP;

    DndMode(int modeNumber, int nameResID) {
        this(modeNumber, nameResID, nameResID);
    }

    DndMode(int modeNumber, int nameResID, int nameResIDP) {
        this.modeNumber = modeNumber;
        this.nameResID = nameResID;
        this.nameResIDP = nameResIDP;
    }

    public int getFilterNumber() {
        return modeNumber;
    }

    public int getNameResID() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? nameResIDP : nameResID;
    }

    /**
     * Returns the first constant in declaration order with that number, so -1 gives DONT_CHANGE
     * and never REVERT. Numbers with no match give null.
     */
    public static DndMode fromNumber(int num) {
        for (DndMode mode : values()) {
            if (num == mode.getFilterNumber()) {
                return mode;
            }
        }
        return null;
    }

    public static DndMode getDefault() {
        DndMode mode = DONT_CHANGE;
        // The result is PRIORITY only on API 23 through 27 and DONT_CHANGE on all other levels.
        if (AudioStateManager.isDndSupported() && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) mode = DndMode.PRIORITY;
        return mode;
    }

    public static boolean isDNDAndRingerTotalSilenceLinked() {
        // True on API 23 through 26 (M to O inclusive). AudioStateManager.applyRingerMode uses it
        // to require policy access before setting SILENT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O;
    }

    public static boolean isDNDModeAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
