/*
 * Opens a time picker for the end of the time condition's window and passes the chosen time to an
 * EndTimeSetListener built around this listener. The layout view given at construction is kept,
 * rather than the clicked view, so that the set listener can refresh the time labels in it.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.TimePickerDialog;
import android.view.View;

import org.calvanix.autodonotdisturb.R;

class EndTimeClickListener implements View.OnClickListener {
    final TimeConditionFragment fragment;
    final View view;
    final boolean is24Hour;
    EndTimeClickListener(TimeConditionFragment fragment, View view, boolean is24HourFormat) {
        this.fragment = fragment;
        this.view = view;
        this.is24Hour = is24HourFormat;
    }

    @Override
    public void onClick(View view) {
        // 17:00 is shown only when no condition is loaded; otherwise the stored end time seeds the
        // dialog.
        int hour = 17;
        int minute = 0;
        if(this.fragment.activationCondition != null) {
            hour = (int) this.fragment.activationCondition.getTimePeriod().getEndTime().getHour();
            minute = (int) this.fragment.activationCondition.getTimePeriod().getEndTime().getMinute();
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this.fragment.getContext(), R.style.Theme_AppCompat_DayNight_Dialog_Alert, new EndTimeSetListener(this), hour, minute, this.is24Hour);
        timePickerDialog.show();
    }
}
