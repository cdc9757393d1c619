/*
 * Timer task that LocationResultCallback schedules five minutes after starting a request. It
 * clears AdaptiveGeofences' request flags only when its own listener is still the active one, then
 * stops its Timer.
 */
package org.calvanix.autodonotdisturb.geofence;

import com.google.android.gms.location.LocationListener;

import java.util.Timer;
import java.util.TimerTask;

class TimeoutTask extends TimerTask {
    final LocationResultCallback resultCallback;
    final LocationListener listener;
    final Timer timer;

    TimeoutTask(LocationResultCallback resultCallback, LocationListener listener, Timer timer) {
        this.resultCallback=resultCallback;
        this.listener=listener;
        this.timer=timer;
    }
    @Override
    public void run() {
        try {
            // An older timeout does nothing once a newer request has replaced activeListener, so
            // the newer request's state is left alone.
            if (AdaptiveGeofences.activeListener != null && AdaptiveGeofences.activeListener.equals(listener)) {
                AdaptiveGeofences.activeListener = null;
                AdaptiveGeofences.requestingUpdates = false;
            }
        } finally {
            // In a finally block, so the Timer's thread is stopped even if the check throws; each
            // Timer runs only this one task.
            timer.cancel();
        }
    }
}
