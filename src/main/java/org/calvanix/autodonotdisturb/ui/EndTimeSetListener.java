/*
 * Takes the time chosen in the end-time dialog and stores it as the window's end with seconds and
 * milliseconds set to zero. It then saves the profile and redraws the labels in the layout kept by
 * the click listener.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.calvanix.autodonotdisturb.time.TimeOfDay;

class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final EndTimeClickListener clickListener;
    EndTimeSetListener(EndTimeClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        TimeOfDay timeOfDay = new TimeOfDay(hour, minute, 0, 0);
        // With no condition loaded, the choice is dropped and nothing is saved.
        if(this.clickListener.fragment.activationCondition != null) {
            this.clickListener.fragment.activationCondition.getTimePeriod().setEndTime(timeOfDay);
            this.clickListener.fragment.saveProfile(this.clickListener.fragment.getContext());
            this.clickListener.fragment.updateTimeLabels(this.clickListener.view);
        }
    }
}
