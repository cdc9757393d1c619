package org.calvanix.autodonotdisturb.time;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import org.calvanix.autodonotdisturb.R;

/**
 * ALL_DAYS holds MONDAY to SUNDAY, because getAllValid leaves out UNKNOWN.
 */
public interface Days {
    public static Days ALL_DAYS = new DayList(R.string.x0, Weekday.getAllValid());
    public static Days WORK_DAYS = new DayList(R.string.H0, Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY);

    //Get whether this day list includes the Weekday
    boolean includesDay(Weekday day);

    //Get the days in this day list
    List<Weekday> getDays();

    //Get whether the days set match the days set in the passed day list
    boolean matchesDays(Days days);

    //Get the string resource number representing the name of this day list once localized
    int getNameResId();

    /**
     * A named set of weekdays. The name is a string resource id. The JSON keys come from the
     * SerializedName annotations.
     */
    public static class DayList implements Days {

        @SerializedName("nameResID")
        private int nameResId;

        @SerializedName("days")
        private List<Weekday> days;

        //Constructors

        public DayList(int nameResIdentifier, Weekday... days) {this(nameResIdentifier, Arrays.asList(days));}

        /**
         * The wrapper only blocks writes through getDays. It is a view, so later changes to the
         * passed list still show through.
         */
        public DayList(int nameResIdentifier, List<Weekday> days) {

            nameResId = nameResIdentifier;
            //Ensure the day list is immutable
            this.days = Collections.unmodifiableList(days);
        }

        @Override
        public boolean includesDay(Weekday day) {
            return getDays().contains(day);
        }

        @Override
        public List<Weekday> getDays() {
            return days;
        }

        @Override
        public boolean matchesDays(Days otherDays) {

            // Only membership over every Weekday constant is compared, so order and duplicates are
            // ignored. For example, [MONDAY, MONDAY] matches [MONDAY].
            for (Weekday weekday : Weekday.values()) {

                if (includesDay(weekday) != otherDays.includesDay(weekday)) {

                    return false;
                }
            }

            return true;
        }

        @Override
        public int getNameResId() {
            return nameResId;
        }
    }
}
