/*
 * Represents a time of day as separate hour, minute, second and millisecond fields. It can be
 * built from those parts, from the current clock, or from a millisecond offset since midnight.
 * toMillis folds the fields back into one offset, and millisUntil compares two offsets, wrapping
 * to the next day when the target is earlier.
 */
package org.calvanix.autodonotdisturb.time;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import com.google.gson.annotations.SerializedName;

public class TimeOfDay {
    public static TimeOfDay MIDNIGHT = new TimeOfDay(0L);

    //Json values
    @SerializedName("hour")
    private long hour;
    @SerializedName("minute")
    private long minute;
    @SerializedName("seconds")
    private long seconds;
    @SerializedName("milliseconds")
    private long milliseconds;

    //Constructors

    public TimeOfDay(int hour, int minute, int seconds, int milliseconds) {

        // Bounds are inclusive, so 24 hours, 60 minutes, 60 seconds and 1000 milliseconds are all
        // accepted.
        if (hour < 0 || hour > 24) {

            throw new IllegalArgumentException("Hour " + hour + " is not between 0 and 24!");
        }

        if (minute < 0 || minute > 60) {

            throw new IllegalArgumentException("Minute " + minute + " is not between 0 and 60!");
        }

        if (seconds < 0 || seconds > 60) {

            throw new IllegalArgumentException("Seconds " + seconds + " is not between 0 and 60!");
        }

        if (milliseconds < 0 || milliseconds > 1000) {

            throw new IllegalArgumentException("Milliseconds " + milliseconds + " is not between 0 and 1000!");
        }

        this.hour = hour;
        this.minute = minute;
        this.seconds = seconds;
        this.milliseconds = milliseconds;
    }

    public static TimeOfDay now() {

        // Calendar.getInstance uses the default time zone, and HOUR_OF_DAY runs 0 to 23, so these
        // values always pass the range checks.
        Calendar cal = Calendar.getInstance();

        return new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    public TimeOfDay(long msSinceMidnight) {

        long buffer = msSinceMidnight;
        TimeUnit millis = TimeUnit.MILLISECONDS;
        // Adds whole days until the value is non-negative, e.g. -3,600,000 ms becomes 82,800,000
        // ms, which is 23:00:00.000.
        while (buffer < 0) {

            //Underflow
            buffer += TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
        }

        // Exactly 86,400,000 ms passes this check unchanged and yields hour 24 with the other
        // fields 0.
        if (buffer > millis.convert(24, TimeUnit.HOURS)) {
            //Overflow
            // Modulates to the allowed value
            buffer = buffer % millis.convert(24, TimeUnit.HOURS);
        }

        //Calculate hour
        hour = (long) Math.floor(((double)buffer) /  ((double) millis.convert(1, TimeUnit.HOURS)));

        // Each step takes the whole units and keeps the remainder for the next smaller unit:
        // 3,723,004 ms gives hour 1, then 123,004 ms gives minute 2, then 3,004 ms gives second 3
        // and 4 milliseconds.
        buffer = buffer % millis.convert(1, TimeUnit.HOURS);

        //Calculate minutes
        minute = (long) Math.floor(((double)buffer) /  ((double) millis.convert(1, TimeUnit.MINUTES)));

        buffer = buffer % millis.convert(1, TimeUnit.MINUTES);

        //Calculate seconds
        seconds = (long) Math.floor(((double)buffer) /  ((double) millis.convert(1, TimeUnit.SECONDS)));

        buffer = buffer % millis.convert(1, TimeUnit.SECONDS);

        milliseconds = buffer;
    }

    public long getHour() {
        return hour;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public long getMinute() {
        return minute;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setHour(long hour) {
        this.hour = hour;
    }

    public void setMilliseconds(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public void setMinute(long minute) {
        this.minute = minute;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    //Get the number of milliseconds until the first occurrence of 'other' after this TimeOfDay. May loop across the end of a day.
    public long millisUntil(TimeOfDay other) {
        long other_millis = other.toMillis();
        long this_millis = this.toMillis();

        // Adds a day until the target is not earlier. From 23:00 to 01:00, 3,600,000 becomes
        // 90,000,000, minus 82,800,000 gives 7,200,000 ms, which is two hours. Equal times give 0.
        while (other_millis < this_millis) {
            //Other occurs at an hour before this, compute for other in next day
            other_millis += TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
        }

        return other_millis - this_millis;
    }

    public long toMillis() {

        TimeUnit ms = TimeUnit.MILLISECONDS;

        // Sums hour × 3,600,000, minute × 60,000, seconds × 1,000 and milliseconds. The setters do
        // no range check, so whatever they store is summed as is.
        return (ms.convert(getHour(), TimeUnit.HOURS)
                + (ms.convert(getMinute(), TimeUnit.MINUTES)
                + (ms.convert(getSeconds(), TimeUnit.SECONDS)
                + getMilliseconds())));
    }
}
