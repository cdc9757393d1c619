package org.calvanix.autodonotdisturb.time;

import android.provider.CalendarContract;

import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.regex.Pattern;

import com.google.gson.annotations.SerializedName;
import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationCondition;
import org.calvanix.autodonotdisturb.calendar.CalendarQuery;

/**
 * Allows for matching calendar events, to provide more powerful triggers,
 * based upon an event.
 */
public class NotificationFilter {

    //Json

    @SerializedName("pattern")
    private String pattern;

    @SerializedName("isRegex")
    private boolean isRegex = false;

    @SerializedName("isAll")
    private boolean matchAll = true;

    @SerializedName("isCaseSensitive")
    private boolean caseSensitive = false;

    @SerializedName("isCompleteMatch")
    private boolean completeMatch = false;

    @SerializedName("isDescMatch")
    private boolean descMatch = false;

    @SerializedName("graceTimeMS")
    private long graceTimeMS = 0;

    @SerializedName("leadTimeMS")
    private long leadTimeMS = 0;

    @SerializedName("requireBusy")
    private boolean requireBusy = false;

    @SerializedName("requireSpecificCalendar")
    private boolean requireSpecificCalendar = false;

    @SerializedName("calendarID")
    @Nullable
    private CalendarActivationCondition.CalendarNameAndID calendar;

    /**
     * caseSensitive is not a parameter here. It stays false until setCaseSensitive is called.
     */
    public NotificationFilter(String pattern, boolean isRegex, boolean matchAll, boolean completeMatch, boolean descMatch, long leadTimeMS, long graceTimeMS, boolean requireBusy, boolean requireSpecificCalendar, @Nullable CalendarActivationCondition.CalendarNameAndID calendar) {

        this.pattern = pattern;
        this.isRegex = isRegex;
        this.matchAll = matchAll;
        this.completeMatch = completeMatch;
        this.descMatch = descMatch;
        this.leadTimeMS = leadTimeMS;
        this.graceTimeMS = graceTimeMS;
        this.requireBusy = requireBusy;
        this.requireSpecificCalendar = requireSpecificCalendar;
        this.calendar = calendar;
    }

    //Getters

    public String getPattern() {

        return pattern;
    }

    public long getGraceTimeMS() {

        return graceTimeMS;
    }

    public long getLeadTimeMS() {
        return leadTimeMS;
    }

    @Nullable
    public CalendarActivationCondition.CalendarNameAndID getCalendar() {
        return calendar;
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public boolean isCompleteMatch() {
        return completeMatch;
    }

    public boolean isDescMatch() {
        return descMatch;
    }

    //Other Public

    //Get whether this filter matches the provided event
    public boolean matches(CalendarQuery.CalendarEvent event) {

        // A null event never matches.
        if (event == null) {

            return false;
        }

        //Ensure it's in the right calendar
        if (isRequireSpecificCalendar()) {

            //We're looking for a specific calendar, verify it

            CalendarActivationCondition.CalendarNameAndID calendarNameID = getCalendar();

            // When a specific calendar is required but none is set, this check passes instead of
            // rejecting the event.
            if (calendarNameID != null) {

                if (!Objects.equals(event.getCalendarId(), calendarNameID.getId())) {

                    return false;
                }
            }
        }

        // Every availability other than AVAILABILITY_FREE counts as busy.
        boolean isBusy = event.getAvailability() != CalendarContract.Events.AVAILABILITY_FREE;

        if (isRequireBusy() && !isBusy) {

            //Event is not busy
            return false;
        }

        // Match-all is decided only after the calendar and busy checks. In that case pattern is
        // never read, so it may be null only while matchAll is true.
        if (matchAll) {

            return true;
        }

        //Build our regex
        String regex;

        // When matching is case-insensitive, the checked text is lowercased; a plain pattern is
        // lowercased too, while a regex gets the case-insensitive flag, since lowercasing it would
        // turn escapes such as \S or \D into \s and \d.
        if (isRegex) {

            //Regular expression
            regex = caseSensitive ? pattern : "(?i)" + pattern;

        } else {

            //Plaintext, escape it
            regex = Pattern.quote(caseSensitive ? pattern : pattern.toLowerCase());
        }

        // A missing title or description is checked as an empty string. In contains mode, a
        // non-empty plain pattern then does not match.
        String contentToCheck = "";

        //Run it on title or description based on desc match

        if (!descMatch) {

            //Check title

            if (event.getTitle() != null) {

                contentToCheck = caseSensitive ? event.getTitle() : event.getTitle().toLowerCase();
            }

        } else {

            //Check desc

            if (event.getDescription() != null) {

                contentToCheck = caseSensitive ? event.getDescription() : event.getDescription().toLowerCase();
            }
        }

        //Perform the match
        if (completeMatch) {
            //Match whole title exactly
            return contentToCheck.matches(regex);
        } else {
            //Match only on text; (?s) lets the surrounding .* span the lines of a multi-line text
            return contentToCheck.matches("(?s).*" + regex + ".*");
        }
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isRegex() {
        return isRegex;
    }

    public boolean isRequireBusy() {

        return requireBusy;
    }

    public boolean isRequireSpecificCalendar() {

        return requireSpecificCalendar;
    }

    /**
     * This is the inverse of descMatch: exactly one of title or description is checked.
     */
    public boolean isTitleMatch() {
        return !descMatch;
    }

    //Setters


    public void setMatchAll(boolean matchAll) {
        this.matchAll = matchAll;
    }

    public void setCompleteMatch(boolean completeMatch) {
        this.completeMatch = completeMatch;
    }

    public void setDescMatch(boolean descMatch) {
        this.descMatch = descMatch;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setGraceTimeMS(long graceTimeMS) {
        this.graceTimeMS = graceTimeMS;
    }

    public void setLeadTimeMS(long leadTimeMS) {
        this.leadTimeMS = leadTimeMS;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setRegex(boolean regex) {
        isRegex = regex;
    }

    public void setRequireBusy(boolean requireBusy) {
        this.requireBusy = requireBusy;
    }

    public void setRequireSpecificCalendar(boolean requireSpecificCalendar) {
        this.requireSpecificCalendar = requireSpecificCalendar;
    }

    public void setCalendar(@Nullable CalendarActivationCondition.CalendarNameAndID calendar) {
        this.calendar = calendar;
    }

}
