/*
 * Activation condition that matches while a calendar event accepted by its NotificationFilter is
 * happening, with the filter's lead and grace times applied as offsets. checkState loads events
 * through the condition context and decides the match. It may then replace the primary and
 * secondary delays from the check state with times just after a matching event starts. When this
 * condition's profile is the context's profile, it may instead use times just after the current
 * matching event ends. The filter is stored with Gson and set through setCalendarPeriod, and the
 * title and summary describe it. CalendarNameAndID is a small id-and-name value pair.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.MatchState;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.TypedKey;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.calendar.CalendarQuery;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.time.NotificationFilter;
import org.calvanix.autodonotdisturb.ui.CalendarConditionFragment;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;
import org.calvanix.autodonotdisturb.util2.MissingPermissionException;
import org.calvanix.autodonotdisturb.logging.RollingLog;

public class CalendarActivationCondition extends SingleActivationCondition {

    @SerializedName("calendarPeriod")
    private NotificationFilter calendarPeriod;

    @Override
    public EvaluationResult checkState(final Context context, ConditionContext conditionContext, Profile associatedProfile, ProfileChecker.CheckState state) {
        // Events are requested from the condition context under CALENDAR_EVENTS, with a factory
        // that queries the calendar when a value has to be computed.
        List<CalendarQuery.CalendarEvent> events = conditionContext.getOrCompute(TypedKey.CALENDAR_EVENTS,
                new TypedKey.Factory<List<CalendarQuery.CalendarEvent>>() {
                    @Override
                    public List<CalendarQuery.CalendarEvent> create() {
                        List<CalendarQuery.CalendarEvent> calendarEvents = new ArrayList<CalendarQuery.CalendarEvent>();
                        try {
                            calendarEvents = CalendarQuery.loadEvents(context, 1, 0);
                        } catch (MissingPermissionException e) {
                            // Without calendar permission, the message is logged and an empty list
                            // is used, so the condition does not match and schedules nothing.
                            RollingLog.getInstance(context).logMessage("Could not check calendar conditions since app has not been granted calendar permissions!", false);
                        }
                        return calendarEvents;
                    }
        });

        // These start as the check state's delays and are replaced only when a calendar boundary
        // comes before them; the has flags record whether this condition replaced them.
        long primaryDelay = state.getPrimaryDelay();
        long secondaryDelay = state.getSecondaryDelay();

        boolean hasSecondaryDelay = false; boolean hasPrimaryDelay = false;

        // The null check comes after the events are requested, so an unconfigured condition still
        // asks the context for them.
        if (calendarPeriod == null) {
            return new EvaluationResult(false);
        }

        boolean anyMatchesNow = false;
        for(CalendarQuery.CalendarEvent calendarEvent : events) {
            if (calendarPeriod.matches(calendarEvent)) {
                if (calendarEvent.isHappeningNowWithOffset(calendarPeriod.getLeadTimeMS(), calendarPeriod.getGraceTimeMS())) {
                    anyMatchesNow = true;
                    RollingLog.loadInstance(context).logMessage("Calendar matched by event: " + calendarEvent.getTitle(), true);
                    break;
                }
            }
        }
        if (!anyMatchesNow) {
            //We didn't find a match just now - check if there's one coming up
            for(CalendarQuery.CalendarEvent calendarEvent : events) {
                // Only events that have not ended and are not already inside their window are
                // candidates for the next start.
                if (calendarEvent.hasEnded()) continue;
                if (calendarEvent.isHappeningNowWithOffset(calendarPeriod.getLeadTimeMS(), calendarPeriod.getGraceTimeMS())) continue;

                if (calendarPeriod.matches(calendarEvent)) {
                    //Schedule for start of this event
                    long timeUntilEvent = calendarEvent.timeUntilStartOffset(calendarPeriod.getLeadTimeMS());

                    // Each wake-up is placed 5000 ms after the boundary. Example: with a primary
                    // delay of 600000, and timeUntilStartOffset returning 120000 for a matching
                    // event, the primary delay becomes 125000 and hasPrimaryDelay becomes true.
                    if (timeUntilEvent < secondaryDelay) {
                        secondaryDelay = timeUntilEvent + 5000;
                        hasSecondaryDelay = true;
                    }
                    if (timeUntilEvent < primaryDelay) {
                        primaryDelay = timeUntilEvent + 5000;
                        hasPrimaryDelay = true;
                    }
                }
            }
        }
        // End-of-event scheduling runs only when the context's PROFILE equals the profile this
        // condition belongs to. Otherwise a current match sets no delays, since the start search
        // above was skipped.
        if (anyMatchesNow && associatedProfile.equals(conditionContext.get(TypedKey.PROFILE))) {
            //Already active: schedule for the end of the current matching event
            for(CalendarQuery.CalendarEvent calendarEvent : events) {
                if (calendarEvent.isHappeningNowWithOffset(calendarPeriod.getLeadTimeMS(), calendarPeriod.getGraceTimeMS())) {
                    if (calendarPeriod.matches(calendarEvent)) {
                        //Find end time
                        long timeUntilEventEnd = calendarEvent.timeUntilEndOffset(calendarPeriod.getGraceTimeMS());

                        if (timeUntilEventEnd < secondaryDelay) {
                            secondaryDelay = timeUntilEventEnd + 5000;
                            hasSecondaryDelay = true;
                        }
                        if (timeUntilEventEnd < primaryDelay) {
                            primaryDelay = timeUntilEventEnd + 5000;
                            hasPrimaryDelay = true;
                        }
                    }
                }
            }
        }
        // The result is only MATCHED or NOT_MATCHED, and it carries the delays, possibly replaced,
        // alongside their flags.
        return new EvaluationResult(anyMatchesNow ? MatchState.MATCHED : MatchState.NOT_MATCHED, hasPrimaryDelay, hasPrimaryDelay, primaryDelay, hasSecondaryDelay, secondaryDelay);
    }

    public NotificationFilter getCalendarPeriod() {
        return calendarPeriod;
    }

    public void setCalendarPeriod(Context context, NotificationFilter calendarPeriod) {
        this.calendarPeriod = calendarPeriod;
        notifyListeners(context);
    }

    @Override
    public String getTitle(Context context) {
        // Cases are checked in order: null, match-all, description match, then title match. Each
        // pattern match picks exact or contains wording from isCompleteMatch. A filter that fits
        // none of these formats the title with an empty string, whereas getSummary falls back to
        // the not-configured text.
        return context.getString(R.string.calendar_condition_title,
                calendarPeriod == null ? context.getString(R.string.calendar_not_configured) :
                        calendarPeriod.isMatchAll() ? context.getString(R.string.calendar_title_any_event) :
                                calendarPeriod.isDescMatch() ? calendarPeriod.isCompleteMatch() ? context.getString(R.string.calendar_title_description_exact, calendarPeriod.getPattern()) : context.getString(R.string.calendar_title_description_contains, calendarPeriod.getPattern()) :
                                        calendarPeriod.isTitleMatch() ? calendarPeriod.isCompleteMatch() ? context.getString(R.string.calendar_title_name_exact, calendarPeriod.getPattern()) : context.getString(R.string.calendar_title_name_contains, calendarPeriod.getPattern()) : "");
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return CalendarActivationConditionDescriptor.INSTANCE;
    }

    @Override
    public void promptUser(Profile profile, Activity context, int repeatCount) {
        if (!(context instanceof MainActivity)) return;
        CalendarConditionFragment calendarFragment = new CalendarConditionFragment();
        calendarFragment.setProfile(profile);
        calendarFragment.setActivationCondition(this);
        calendarFragment.setRepeatCount(repeatCount);
        ((MainActivity) context).showFragment(-1, context.getString(R.string.calendar_condition_screen_title), calendarFragment, true, false);
        LocationPermissions.checkPermissions(context, context);
    }

    @Override
    public String getSummary(Context context) {
        if (calendarPeriod == null) {
            return context.getString(R.string.calendar_not_configured);
        }
        if (calendarPeriod.isMatchAll()) {
            return context.getString(R.string.calendar_summary_any_event);
        }
        if (calendarPeriod.isDescMatch()) {
            if (calendarPeriod.isCompleteMatch()) {
                return context.getString(R.string.calendar_summary_description_exact, calendarPeriod.getPattern());
            }
            return context.getString(R.string.calendar_summary_description_contains, calendarPeriod.getPattern());
        }
        if (calendarPeriod.isTitleMatch()) {
            if (calendarPeriod.isCompleteMatch()) {
                return context.getString(R.string.calendar_summary_name_exact, calendarPeriod.getPattern());
            }
            return context.getString(R.string.calendar_summary_name_contains, calendarPeriod.getPattern());
        }
        return context.getString(R.string.calendar_not_configured);
    }

    @Override
    public void refresh(Context context) {

    }

    @Override
    public void applyToProfile(Context context, Profile profile) {

    }

    @Override
    public double getPriority() {
        // A fixed priority, equal to the car mode condition's and lower in value than the
        // Bluetooth condition's 15.
        return 2;
    }

    /**
     * An id and name pair with no setters, stored with Gson under the names id and name.
     */
    public static class CalendarNameAndID {

        @SerializedName("id")
        private String calendarId;
        @SerializedName("name")
        private String calendarName;

        public CalendarNameAndID(String id, String name) {
            this.calendarId = id;
            this.calendarName = name;
        }

        public String getId() {
            return calendarId;
        }

        public String getName() {
            return calendarName;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Because the classes are compared with getClass, an instance of a subclass never
            // equals a CalendarNameAndID.
            if (o == null || getClass() != o.getClass()) return false;
            CalendarNameAndID that = (CalendarNameAndID) o;
            // Both fields must match, compared null-safely, so two entries with the same id but
            // different names are not equal. hashCode uses the same two fields, which keeps it
            // consistent with equals.
            return Objects.equals(calendarId, that.calendarId) &&
                    Objects.equals(calendarName, that.calendarName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(calendarId, calendarName);
        }
    }
}
