/*
 * Maps java.util.Calendar day-of-week numbers to named days, each with a string resource for its
 * display name. UNKNOWN, numbered -1, is the fallback when no day matches. getToday and
 * getPrevious both look days up by that number.
 */
package org.calvanix.autodonotdisturb.time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import org.calvanix.autodonotdisturb.R;

public enum Weekday {
    @SerializedName("MONDAY")
    MONDAY(Calendar.MONDAY, R.string.A0),
    @SerializedName("TUESDAY")
    TUESDAY(Calendar.TUESDAY, R.string.E0),
    @SerializedName("WEDNESDAY")
    WEDNESDAY(Calendar.WEDNESDAY, R.string.G0),
    @SerializedName("THURSDAY")
    THURSDAY(Calendar.THURSDAY, R.string.D0),
    @SerializedName("FRIDAY")
    FRIDAY(Calendar.FRIDAY, R.string.z0),
    @SerializedName("SATURDAY")
    SATURDAY(Calendar.SATURDAY, R.string.B0),
    @SerializedName("SUNDAY")
    SUNDAY(Calendar.SUNDAY, R.string.C0),
    @SerializedName("UNKNOWN")
    UNKNOWN(-1, R.string.F0);

    private int calendarInt;
    private int nameStringNum;

    Weekday(int calendarInt, int nameStringNum) {
        this.calendarInt = calendarInt;
        this.nameStringNum = nameStringNum;
    }

    public static List<Weekday> getAllValid() {
        // Copies into a new ArrayList so that UNKNOWN can be removed, leaving the seven days
        // Monday to Sunday in declaration order.
        List<Weekday> output = new ArrayList<>(Arrays.asList(Weekday.values()));

        output.remove(UNKNOWN);

        return output;
    }

    private static Weekday getByCalNum(int calNum) {
        for (Weekday day : Weekday.values()) {
            if (day.calendarInt == calNum) {
                return day;
            }
        }
        // Reached for any number other than the eight listed, which becomes UNKNOWN.
        return UNKNOWN;
    }

    public static Weekday getToday() {
        return getByCalNum(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    public int getNameStringResourceNumber() {
        return this.nameStringNum;
    }

    public Weekday getPrevious() {
        // UNKNOWN has no previous day and returns itself.
        if (calendarInt < 0) return this;
        int correctPrevInt = calendarInt - 1;
        // Calendar numbers run from SUNDAY = 1 to SATURDAY = 7, so Sunday's 0 wraps to Saturday
        // while Monday's 1 gives Sunday.
        correctPrevInt = correctPrevInt < Calendar.SUNDAY ? Calendar.SATURDAY : correctPrevInt;
        return Weekday.getByCalNum(correctPrevInt);
    }
}
