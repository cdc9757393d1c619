/*
 * Holds one stored schedule that is either a fixed time period or a calendar-event match, chosen
 * by periodType. For a time period, toTimeWindow copies the days and times into a TimeWindow that
 * does the checking. For a calendar match, getCalendarTimePeriodIfMatch hands out the
 * NotificationFilter instead. A null periodType counts as a time period, so each schedule answers
 * to exactly one of the two accessors.
 */
package org.calvanix.autodonotdisturb.time;

import com.google.gson.annotations.SerializedName;

public class Schedule {

    @SerializedName("allDays")
    private boolean allDays = false;

    @SerializedName("allDay")
    private boolean allDay = false;

    @SerializedName("periodType")
    private PeriodType periodType = PeriodType.TIME_PERIOD;

    @SerializedName("calendarTimePeriod")
    private NotificationFilter calendarTimePeriod;

    @SerializedName("days")
    private Days days;

    @SerializedName("startTime")
    private TimeOfDay startTime;
    @SerializedName("endTime")
    private TimeOfDay endTime;

    //Getters
    public NotificationFilter getCalendarTimePeriod() {

        return calendarTimePeriod;
    }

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

    /**
     * Rules out null before comparing, so a missing period type never counts as a calendar match.
     */
    public boolean isCalendarMatch() {

        return periodType != null && periodType.equals(PeriodType.CALENDAR_MATCH);
    }

    public boolean isTimePeriod() {

        return periodType == null || periodType.equals(PeriodType.TIME_PERIOD);
    }

    public void setDays(Days days) {
        this.days = days;
    }

    //Getter returning null if not period type calendar match
    public NotificationFilter getCalendarTimePeriodIfMatch() {
        if (!isCalendarMatch()) return null;
        return calendarTimePeriod;
    }

    //Build a time window if the period type isn't calendar match
    public TimeWindow toTimeWindow() {
        // Calendar-match schedules have no window to build, so callers get null here and must use
        // the filter instead.
        if (!isTimePeriod()) {
            return null;
        }
        return new TimeWindow(this.days, this.allDays, this.startTime, this.endTime, this.allDay);
    }

    //Constructors

    public Schedule(Days days, boolean allDays, TimeOfDay startTime, TimeOfDay endTime, boolean allDay) {
        this.days = days;
        // Days are assigned before this check. The constructor leaves periodType at TIME_PERIOD
        // and sets no calendar filter.
        if (days == null && !allDays) {
            //Must have either days specified or all days set
            throw new IllegalArgumentException("Days must be defined or 'allDays' be true!");
        }
        this.allDays = allDays;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        // Times may be null only when allDay is true, the same rule TimeWindow's constructor
        // enforces.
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
