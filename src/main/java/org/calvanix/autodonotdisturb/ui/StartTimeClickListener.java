/*
 * Opens a time picker for the start of the time condition's window, seeded with the stored start
 * time. The chosen time goes to a StartTimeSetListener, which holds this listener to reach the
 * fragment and the layout view.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.TimePickerDialog;
import android.view.View;

import org.calvanix.autodonotdisturb.R;

class StartTimeClickListener implements View.OnClickListener {
    final TimeConditionFragment fragment;
    final View view;
    final boolean is24Hour;
    StartTimeClickListener(TimeConditionFragment fragment, View view, boolean is24HourFormat) {
        this.fragment = fragment;
        this.view = view;
        this.is24Hour = is24HourFormat;
    }
    @Override
    public void onClick(View view) {
        // 9:00 is used only when no condition is loaded, which matches the start default the
        // fragment writes when the user switches to specific hours.
        int hour = 9;
        int minute = 0;
        if(this.fragment.activationCondition != null) {
            hour = (int) this.fragment.activationCondition.getTimePeriod().getStartTime().getHour();
            minute = (int) this.fragment.activationCondition.getTimePeriod().getStartTime().getMinute();
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this.fragment.getContext(), R.style.Theme_AppCompat_DayNight_Dialog_Alert, new StartTimeSetListener(this), hour, minute, is24Hour);
        timePickerDialog.show();
    }
}
