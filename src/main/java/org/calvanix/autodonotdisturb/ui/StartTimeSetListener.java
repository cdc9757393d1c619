/*
 * Takes the time chosen in the start-time dialog and stores it as the window's start. It then
 * saves the profile and redraws both time labels in the layout kept by the click listener.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.calvanix.autodonotdisturb.time.TimeOfDay;

class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final StartTimeClickListener clickListener;
    StartTimeSetListener(StartTimeClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Seconds and milliseconds are zeroed, so picking 08:30 stores 08:30:00.000. Nothing is
        // stored or saved when no condition is loaded.
        TimeOfDay timeOfDay = new TimeOfDay(hour, minute, 0, 0);
        if(this.clickListener.fragment.activationCondition != null) {
            this.clickListener.fragment.activationCondition.getTimePeriod().setStartTime(timeOfDay);
            this.clickListener.fragment.saveProfile(this.clickListener.fragment.getContext());
            this.clickListener.fragment.updateTimeLabels(this.clickListener.view);
        }
    }
}
