/*
 * Activation condition that matches while the current time falls in a stored TimeWindow, and also
 * tells the checker when to look again. Each check measures the distance to the next start or end
 * boundary and shrinks the primary and secondary delays taken from the CheckState, so that the
 * next check lands just past that boundary. setTimePeriod validates and stores the window and
 * notifies listeners; getTitle and getSummary render the same window as longer and shorter text,
 * with times formatted per the device's 12 or 24 hour setting.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.MatchState;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.TypedKey;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.time.Days;
import org.calvanix.autodonotdisturb.time.TimeOfDay;
import org.calvanix.autodonotdisturb.time.TimeWindow;
import org.calvanix.autodonotdisturb.time.Weekday;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.ui.TimeConditionFragment;

public class TimeActivationCondition extends SingleActivationCondition {
    @SerializedName("timePeriod")
    private TimeWindow timePeriod = new TimeWindow(Days.ALL_DAYS,true,null,null,true);

    @Override
    public EvaluationResult checkState(Context context, ConditionContext conditionContext, final Profile profile, ProfileChecker.CheckState state) {

        if (null == timePeriod) return new EvaluationResult(true);

        // Read once per ConditionContext under CURRENT_TIME, so every time condition in one check
        // measures from the same instant.
        final TimeOfDay now = conditionContext.getOrCompute(TypedKey.CURRENT_TIME, new TypedKey.Factory<TimeOfDay>() {
            @Override
            public TimeOfDay create() {
                return TimeOfDay.now();
            }
        });
        // Range membership comes from the window's own isActiveNow, while now is used only for the
        // distance to the next boundary.
        boolean nowInRange = timePeriod.isActiveNow();


        boolean changingSoon=false; //start/end time change
        boolean changingExact=false; //start/end time change
        boolean recheckSoon=false; //recheck to find out if next profile (same priority)
        // Both delays start from the CheckState and can only shrink below; a boundary farther away
        // than a delay leaves that delay and its flag unchanged.
        long nextTime=state.getPrimaryDelay();
        long nextRecheck=state.getSecondaryDelay();
        // The end boundary is tracked only for the profile stored under PROFILE in the context,
        // and never for an all-day window.
        if (nowInRange && profile.equals(conditionContext.get(TypedKey.PROFILE))
                && !timePeriod.isAllDay()) { //all day should never end!
            //end of this profile
            long timeUntilEnd = now.millisUntil(timePeriod.getEndTime());
            if (timeUntilEnd < nextTime) {
                // The 5000 ms margin puts the next check 5 s past the boundary instead of on it;
                // for example a primary delay of 900000 with the end 600000 ms away becomes 605000
                // and sets both change flags.
                nextTime = timeUntilEnd + 5000;
                changingSoon = true;
                changingExact=true;
            }
            if (timeUntilEnd < nextRecheck) {
                // The secondary delay follows the same rule on its own: with a secondary delay of
                // 300000, the same 600000 ms gap leaves it and recheckSoon untouched.
                nextRecheck = timeUntilEnd + 5000;
                recheckSoon = true;
            }
        }
        // The start boundary is considered only on days the window is active, and for any profile,
        // unlike the end check above; the two blocks need opposite values of nowInRange, so at
        // most one of them runs per check.
        if (!nowInRange && !timePeriod.isAllDay()
                && timePeriod.isActiveOn(Weekday.getToday())) {

            //start of this profile
            long timeUntilStart = now.millisUntil(timePeriod.getStartTime());
            if (timeUntilStart < nextTime) {
                nextTime = timeUntilStart + 5000;
                changingSoon = true;
                changingExact=true;
            }
            if (timeUntilStart < nextRecheck) {
                nextRecheck = timeUntilStart + 5000;
                recheckSoon = true;
            }
        }
        return new EvaluationResult(nowInRange ?MatchState.MATCHED:MatchState.NOT_MATCHED,changingSoon,changingExact,nextTime,recheckSoon,nextRecheck);
    }

    public TimeWindow getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(Context context, TimeWindow timePeriod) {
        // All checks run before the field is written, so a rejected window leaves the old one in
        // place and fires no notification.
        if (null == timePeriod) {
            throw new IllegalArgumentException("DNDProfile has null time period!");
        }
        if (!timePeriod.isAllDays() && null == timePeriod.getDays()){
            throw new IllegalArgumentException("DNDProfile has invalid days for it's time period! (Null)");
        }
        if (!timePeriod.isAllDay() &&
                (timePeriod.getStartTime()==null ||timePeriod.getEndTime()==null)){
            throw new IllegalArgumentException("DNDProfile has invalid start/end times!");
        }
        this.timePeriod = timePeriod;
        notifyListeners(context);
    }

    private static CharSequence formatTime(Context context,TimeOfDay timeOfDay){
        Calendar cal = Calendar.getInstance(); // creates calendar
        // Zeroing the calendar first clears the date and any leftover fields; only the four time
        // fields are then set and used for formatting.
        cal.setTimeInMillis(0); // resets cal
        cal.set(Calendar.HOUR_OF_DAY, (int) timeOfDay.getHour());
        cal.set(Calendar.MINUTE, (int) timeOfDay.getMinute());
        cal.set(Calendar.SECOND,(int) timeOfDay.getSeconds());
        cal.set(Calendar.MILLISECOND,(int) timeOfDay.getMilliseconds());


        boolean is24=DateFormat.is24HourFormat(context);
        if (is24){
            return DateFormat.format("HH:mm", cal);
        } else {
            // In 12-hour mode the whole result is upper-cased, so a lower-case marker such as pm
            // becomes PM.
            String timeString = "" + DateFormat.format("hh:mm a", cal);
            //force the AM/PM marker to upper case
            timeString = timeString.toUpperCase();
            return timeString;
        }
    }

    @Override
    public String getTitle(Context context) {

        StringBuilder timeStringBuilder=new StringBuilder();
        // Builds up to two parts, each followed by R.string.B4 and a space, then ends with
        // R.string.p7: a days part, skipped when all days match, and a time part.
        Days days = timePeriod.getDays();
        if (days.matchesDays(Days.WORK_DAYS)) {
            timeStringBuilder.append(context.getString(R.string.I0));
            timeStringBuilder.append(context.getString(R.string.B4));
            timeStringBuilder.append(" ");
        } else if (!days.matchesDays(Days.ALL_DAYS)) {
            StringBuilder daysStringBuilder=new StringBuilder();
            // Weekday names are joined with the R.string.c2 text plus a space, so three days give
            // name, separator, name, separator, name before the R.string.w0 wrapping.
            for (Weekday weekday : days.getDays()) {
                if (daysStringBuilder.length() > 0) {
                    daysStringBuilder.append(context.getString(R.string.c2)+" ");
                }
                daysStringBuilder.append(context.getString(weekday.getNameStringResourceNumber()));
            }
            timeStringBuilder.append(context.getString(R.string.w0,daysStringBuilder.toString()));
            timeStringBuilder.append(context.getString(R.string.B4));
            timeStringBuilder.append(" ");
        }
        // The time range needs a window that is not all-day and has a start or end time; otherwise
        // an all-days window gets the y0 and lower-cased q6 text instead, and an all-day window on
        // only some days gets no time part.
        if (!timePeriod.isAllDay()&&(timePeriod.getStartTime() != null || timePeriod.getEndTime() != null)) {

            timeStringBuilder.append(context.getString(R.string.W7,
                    formatTime(context,timePeriod.getStartTime()),
                    formatTime(context,timePeriod.getEndTime())
            ));
            timeStringBuilder.append(context.getString(R.string.B4));
            timeStringBuilder.append(" ");
        }else if (days.matchesDays(Days.ALL_DAYS)){
            timeStringBuilder.append(
                    context.getString(R.string.y0)+
                            context.getString(R.string.c2)+" "+context.getString(R.string.q6).toLowerCase()
            );
            timeStringBuilder.append(context.getString(R.string.B4));
            timeStringBuilder.append(" ");
        }
        timeStringBuilder.append(context.getString(R.string.p7));

        return timeStringBuilder.toString();
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return TimeActivationConditionDescriptor.INSTANCE;
    }

    @Override
    public void applyToProfile(Context context, Profile profile) {
        //does nothing
    }

    @Override
    public void promptUser(Profile profile, Activity activity, int repeatCounter) {
        if (activity instanceof MainActivity) {
            TimeConditionFragment timeConditionFragment = new TimeConditionFragment();
            timeConditionFragment.setProfile(profile);
            timeConditionFragment.setActivationCondition(this);
            timeConditionFragment.setRepeatCount(repeatCounter);

            MainActivity main = (MainActivity) activity;
            main.showFragment(-1, activity.getString(R.string.Y7), timeConditionFragment, true, false);
        }
    }

    @Override
    public String getSummary(Context context) {
        StringBuilder timeStringBuilder=new StringBuilder();
        // Shorter form of getTitle: work days give R.string.P1, other part-week sets give the
        // R.string.O1 count, for example 3 for three days, and no trailing p7 text is added.
        Days days = timePeriod.getDays();
        if (days.matchesDays(Days.WORK_DAYS)) {
            timeStringBuilder.append(context.getString(R.string.P1)+" ");
        } else if (!days.matchesDays(Days.ALL_DAYS)) {
            timeStringBuilder.append(""+context.getString(R.string.O1, days.getDays().size()));
        }
        if (!timePeriod.isAllDay()&&(timePeriod.getStartTime() != null || timePeriod.getEndTime() != null)) {
            // The space is added only after a days part, so an all-days window's summary starts
            // directly with the time range.
            if (timeStringBuilder.length()>0) timeStringBuilder.append(" ");
            timeStringBuilder.append(context.getString(R.string.N1,
                    formatTime(context,timePeriod.getStartTime()),
                    formatTime(context,timePeriod.getEndTime())
            ));
        } else if (days.matchesDays(Days.ALL_DAYS)){
            timeStringBuilder.append(
                    context.getString(R.string.y0)+
                    context.getString(R.string.c2)+" "+context.getString(R.string.q6).toLowerCase()
            );
        }

        return timeStringBuilder.toString();
    }

    @Override
    public void refresh(Context context) {
        //does nothing
    }

    @Override
    public double getPriority() {
        return 0;
    }
}
