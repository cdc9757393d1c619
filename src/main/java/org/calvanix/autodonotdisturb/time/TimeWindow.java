/*
 * Decides whether a weekly window is active for a given weekday and time of day. isActiveOn checks
 * the day set and isInWindow checks the time range. isActiveAt combines the two and handles
 * overnight ranges, whose end is earlier than their start, so that the part after midnight belongs
 * to the day after an enabled day. isActiveNow supplies today's weekday and the current time.
 */
package org.calvanix.autodonotdisturb.time;

import com.google.gson.annotations.SerializedName;

public class TimeWindow {

    @SerializedName("allDays")
    private boolean allDays = false;

    @SerializedName("days")
    private Days days;

    @SerializedName("allDay")
    private boolean allDay = false;

    @SerializedName("startTime")
    private TimeOfDay startTime;
    @SerializedName("endTime")
    private TimeOfDay endTime;

    //Getters
    public Days getDays() {
        return days;
    }

    public TimeOfDay getEndTime() {

        return endTime;
    }

    public TimeOfDay getStartTime() {

        return startTime;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isAllDays() {
        return allDays;
    }

    public boolean isActiveOn(Weekday day) {
        // With allDays true the short-circuit skips days, which the constructor lets be null in
        // that case.
        return allDays || days.includesDay(day);
    }

    //Whether the period is active at the provided day and time
    public boolean isActiveAt(Weekday day, TimeOfDay time) {

        // Overnight range on a disabled day that follows an enabled one: only times before the end
        // count. With 22:00 to 06:00 on Friday only, Saturday 05:00 is active. Later times fall
        // through to the last line, which is false because the day is disabled.
        if (!isActiveOn(day) && isActiveOn(day.getPrevious()) && !allDay && this.endTime.toMillis() < this.startTime.toMillis()) {
            //Time frame begins at end of preceding day. Allow continues operation until end time if needed.
            if (time.toMillis() < this.endTime.toMillis()) {
                return true;
            }
        } else if (isActiveOn(day) && !isActiveOn(day.getPrevious()) && !allDay && this.endTime.toMillis() < this.startTime.toMillis()) {
            // On an enabled day after a disabled one, only times from the start onward count, so
            // Friday 05:00 is inactive in the Friday-only example.
            return time.toMillis() >= this.startTime.toMillis();
        }

        return isActiveOn(day) && isInWindow(time);
    }

    public boolean isInWindow(TimeOfDay time) {
        // Checked first because start and end may be null when allDay is set.
        if (allDay) {
            return true;
        }
        long start = startTime.toMillis();
        long end = endTime.toMillis();
        long now = time.toMillis();

        // Only times strictly between end and start are outside, so with 22:00 to 06:00 both
        // endpoints are inside and 12:00 is not. The plain case below is likewise inclusive at
        // both ends.
        if (end < start) {
            // Slightly different rules for overnight periods
            return !(now > end && now < start);
        }

        return !(now > end || now < start);
    }

    public boolean isActiveNow() {

        return isActiveAt(Weekday.getToday(), TimeOfDay.now());
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setAllDays(boolean allDays) {
        this.allDays = allDays;
    }

    public void setDays(Days days) {
        this.days = days;
    }

    public void setEndTime(TimeOfDay endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(TimeOfDay startTime) {
        this.startTime = startTime;
    }

    public TimeWindow(Days days, boolean allDays, TimeOfDay startTime, TimeOfDay endTime, boolean allDay) {
        this.days = days;
        if (days == null && !allDays) {
            //Must have either days specified or all days set
            throw new IllegalArgumentException("Days must be defined or 'allDays' be true!");
        }
        this.allDays = allDays;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        if ((startTime == null || endTime == null) && !allDay) {
            throw new IllegalArgumentException("Times must be defined or 'allDay' be true!");
        }
    }

    public enum PeriodType {
        @SerializedName("time")
        TIME_PERIOD,
        @SerializedName("calendar")
        CALENDAR_MATCH
    }
}
