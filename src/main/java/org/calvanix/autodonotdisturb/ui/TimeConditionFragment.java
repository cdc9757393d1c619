/*
 * Edits the days and hours of a time activation condition through two spinners, a checkable
 * weekday list and two time buttons. onCreateView restores the profile first and then sets each
 * spinner's selection from the stored window. The spinner listeners write day sets, the all-day
 * flags and default hours into the condition's time window, and they save the profile. The day
 * list and the time range are shown or hidden to match those choices. The start and end click
 * listeners reach back into activationCondition, saveProfile and updateTimeLabels to change a
 * single boundary.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.individual.TimeActivationCondition;
import org.calvanix.autodonotdisturb.time.Days;
import org.calvanix.autodonotdisturb.time.TimeOfDay;
import org.calvanix.autodonotdisturb.time.TimeWindow;
import org.calvanix.autodonotdisturb.time.Weekday;

public class TimeConditionFragment extends ActivationConditionFragment<TimeActivationCondition> {

    /**
     * Never returns null: a missing condition and a window with no days both fall back to
     * ALL_DAYS. The spinner set-up and the day-list click handler rely on this.
     */
    private Days getDays() {
        Days days;
        if(this.activationCondition == null) {
            days = Days.ALL_DAYS;
        } else {
            days = this.activationCondition.getTimePeriod().getDays();
        }
        if(days == null) {
            days = Days.ALL_DAYS;
        }
        return days;
    }

    /**
     * Builds a Calendar at the epoch, overwrites its time fields, and formats it according to the
     * device's 24-hour setting. For 17:05 this gives 17:05 in 24-hour mode and 05:05 PM otherwise,
     * with the marker upper-cased.
     */
    public static CharSequence formatTime(Context context, TimeOfDay timeOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);

        cal.set(Calendar.HOUR_OF_DAY, (int)timeOfDay.getHour());
        cal.set(Calendar.MINUTE, (int)timeOfDay.getMinute());
        cal.set(Calendar.SECOND, (int)timeOfDay.getSeconds());
        cal.set(Calendar.MILLISECOND, (int)timeOfDay.getMilliseconds());

        if(DateFormat.is24HourFormat(context)) {
            return DateFormat.format("HH:mm", cal);
        } else {
            CharSequence timeSeq = DateFormat.format("hh:mm a", cal);
            String timeString = timeSeq.toString();
            timeString = timeString.toUpperCase();
            return timeString;
        }
    }

    /**
     * Hides both the weekday list and the note that goes with it.
     */
    private void hideDayList(View view) {
        ListView listView = view.findViewById(R.id.dayList);
        listView.setVisibility(View.GONE);
        view.findViewById(R.id.stasDayNote).setVisibility(View.GONE);
    }

    private void hideTimeRange(View view) {
        View layout = view.findViewById(R.id.timeRange);
        layout.setVisibility(View.GONE);
    }

    /**
     * Fills the weekday list and ticks the days the stored window is active on. It also installs a
     * click handler that rewrites the day set on each tap.
     */
    private void showDayList(View view) {
        final ListView listView = view.findViewById(R.id.dayList);
        view.findViewById(R.id.stasDayNote);
        MainActivity.isPremiumUser(view.getContext());
        listView.setVisibility(View.VISIBLE);
        final List<String> options = new ArrayList<>();
        // Maps each list position to a weekday, because the rows skip UNKNOWN and so do not line
        // up with the enum order.
        final Map<Integer, Weekday> weekdayMap = new HashMap<>();
        int position = 0;
        for(Weekday weekday : Weekday.values()) {
            // UNKNOWN gets no row, and position is not advanced for it, so positions stay contiguous from
            // 0.
            if(weekday.equals(Weekday.UNKNOWN)) {
                continue;
            }
            weekdayMap.put(position, weekday);
            options.add(view.getContext().getString(weekday.getNameStringResourceNumber()));
            position++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), R.layout.list_item_checked, options);
        listView.setAdapter(adapter);
        // With no condition loaded, every row starts unchecked.
        for(Map.Entry<Integer, Weekday> entry : weekdayMap.entrySet()) {
            boolean checked = false;
            if(this.activationCondition != null) {
                checked = this.activationCondition.getTimePeriod().isActiveOn(entry.getValue());
            }
            listView.setItemChecked(entry.getKey(), checked);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is read after the tap, so it is the row's new state.
                boolean checked = listView.isItemChecked(position);

                // Get the weekday.
                Weekday weekday = weekdayMap.get(position);
                if(weekday == null) {
                    return;
                }

                // Perform the action
                Days days = getDays();

                // Works on a copy of the stored days and only adds or removes a day when its state
                // actually changed, so no day is listed twice. For example, ticking Monday when
                // the list already holds Monday leaves the list unchanged.
                List<Weekday> daysList = new ArrayList<Weekday>(days.getDays());
                if(checked && !daysList.contains(weekday)) {
                    // Add the day.
                    daysList.add(weekday);
                } else if(!checked && daysList.contains(weekday)) {
                    // Remove the day.
                    daysList.remove(weekday);
                }
                // A fresh DayList replaces the stored days and the all-days flag is cleared, so
                // any tap turns the window into a custom day set.
                Days.DayList newDays = new Days.DayList(R.string.stas3, daysList);
                if (profile != null) {
                    activationCondition.getTimePeriod().setAllDays(false);
                    activationCondition.getTimePeriod().setDays(newDays);
                    saveProfile(getContext());
                }
            }
        });
    }

    /**
     * Shows the start and end rows and fills their labels. Both buttons get picker listeners that
     * share the 24-hour flag read once here.
     */
    private void showTimeRange(View view) {
        view.findViewById(R.id.timeRange).setVisibility(View.VISIBLE);
        this.updateTimeLabels(view);
        Button start = view.findViewById(R.id.timeStart);
        Button end = view.findViewById(R.id.timeEnd);

        // Set-up the time select boxes.
        final boolean is24Hour = DateFormat.is24HourFormat(getContext());
        start.setOnClickListener(new StartTimeClickListener(this, view, is24Hour));
        end.setOnClickListener(new EndTimeClickListener(this, view, is24Hour));
    }

    /**
     * Writes the formatted start and end times into the two display views. Does nothing while no
     * profile is loaded.
     */
    final void updateTimeLabels(View view) {
        if(this.profile == null) {
            return;
        }

        // Concatenating with an empty string turns the returned CharSequence into a String.
        String startText = "" + formatTime(getContext(), this.activationCondition.getTimePeriod().getStartTime());
        String endText = "" + formatTime(getContext(), this.activationCondition.getTimePeriod().getEndTime());

        TextView start = view.findViewById(R.id.timeStartDisplay);
        TextView end = view.findViewById(R.id.timeEndDisplay);
        start.setText(startText);
        end.setText(endText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first so that activationCondition is set before the stored days and times are read
        // below.
        this.restoreProfile(savedInstanceState);
        Activity activity = this.getActivity();
        activity.setTitle(this.getString(R.string.stas7));

        if(activity instanceof MainActivity) {
            ((MainActivity) activity).showBackArrow();
        }

        final View view = inflater.inflate(R.layout.fragment_activation_condition_time, container, false);
        // The list starts hidden and is shown below only when the stored days match neither
        // preset.
        this.hideDayList(view);
        final Spinner daySpinner = view.findViewById(R.id.daySpinner);
        // Set-up the spinner.
        List<String> days = new ArrayList<>();
        // The entry order must stay in step with the position switch in the listener: 0 is all
        // days, 1 is work days and 2 is custom.
        days.add(this.getString(R.string.stas4));
        days.add(this.getString(R.string.stas5));
        days.add(this.getString(R.string.stas3));

        ArrayAdapter<String> daySpinnerAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item, days);

        daySpinner.setAdapter(daySpinnerAdapter);

        // Selecting the matching preset keeps the spinner consistent with what is stored. A day
        // set matching neither preset, such as Monday and Friday alone, selects the custom entry
        // and opens the list.
        Days storedDays = this.getDays();
        if(storedDays.matchesDays(Days.ALL_DAYS)) {
            daySpinner.setSelection(0);
        } else if(storedDays.matchesDays(Days.WORK_DAYS)) {
            daySpinner.setSelection(1);
        } else {
            daySpinner.setSelection(2);
            // Load the list of days.
            this.showDayList(view);
        }
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                switch(position) {
                    case 0:
                        if(activationCondition != null) {
                            TimeWindow timeWindow = activationCondition.getTimePeriod();
                            // The day set and the all-days flag are written together so the two
                            // agree. The window is then handed back through setTimePeriod before
                            // saving.
                            timeWindow.setDays(Days.ALL_DAYS);
                            timeWindow.setAllDays(true);
                            activationCondition.setTimePeriod(getContext(), timeWindow);
                            saveProfile(getContext());
                        }

                        TimeConditionFragment.this.hideDayList(view);
                        break;
                    case 1:
                        if(activationCondition != null) {
                            TimeWindow timeWindow = activationCondition.getTimePeriod();
                            timeWindow.setDays(Days.WORK_DAYS);
                            timeWindow.setAllDays(false);
                            activationCondition.setTimePeriod(getContext(), timeWindow);
                            saveProfile(getContext());
                        }
                        TimeConditionFragment.this.hideDayList(view);
                        break;
                    // The custom choice keeps whatever days are stored and makes no saveProfile
                    // call here; days are written when a row in the list is tapped.
                    default:
                        if(activationCondition != null) {
                            TimeWindow timeWindow = activationCondition.getTimePeriod();
                            timeWindow.setAllDays(false);
                            activationCondition.setTimePeriod(getContext(), timeWindow);
                        }
                        TimeConditionFragment.this.showDayList(view);
                        MainActivity.isPremiumUser(view.getContext());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set up the time ranges.
        Spinner timeSpinner = view.findViewById(R.id.timeSpinner);
        List<String> times = new ArrayList<>();
        // The listener below reads position 0 as all day and any other position as specific hours.
        times.add(this.getString(R.string.stat0));
        times.add(this.getString(R.string.stat1));

        ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item, times);

        timeSpinner.setAdapter(timeAdapter);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                if (position == 0) {
                    // All day.
                    if(activationCondition != null) {
                        activationCondition.getTimePeriod().setAllDay(true);
                        saveProfile(getContext());
                    }
                    TimeConditionFragment.this.hideTimeRange(view);
                } else {
                    if(activationCondition != null) {
                        TimeWindow timeWindow = activationCondition.getTimePeriod();
                        timeWindow.setAllDay(false);
                        // Missing boundaries get 9:00 and 17:00, the same values the picker
                        // dialogs offer when no condition exists, so the labels always have times
                        // to format.
                        if(timeWindow.getStartTime() == null) {
                            timeWindow.setStartTime(new TimeOfDay(9, 0, 0, 0));
                        }
                        if(timeWindow.getEndTime() == null) {
                            timeWindow.setEndTime(new TimeOfDay(17, 0, 0, 0));
                        }
                        saveProfile(getContext());
                    }
                    TimeConditionFragment.this.showTimeRange(view);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Hidden by default; only the stored-state check below shows it, and only when both
        // boundaries are set.
        this.hideTimeRange(view);

        // Update the time spinner to mirror the stored values.
        if(activationCondition != null) {
            // Reached only with a condition loaded. A window that is not all day but lacks either
            // boundary is forced to all day and saved, so the stored state matches the selected
            // entry.
            if (activationCondition.getTimePeriod().isAllDay()) {
                timeSpinner.setSelection(0); // Select "all day."
            } else if (this.activationCondition.getTimePeriod().getStartTime() != null && activationCondition.getTimePeriod().getEndTime() != null) {
                timeSpinner.setSelection(1); // Select "specific hours"
                this.showTimeRange(view);
            } else {
                // We have not set times, set all day.
                activationCondition.getTimePeriod().setAllDay(true);
                timeSpinner.setSelection(0); // Select "all day."
                saveProfile(getContext());
            }
        }

        return view;
    }
}
