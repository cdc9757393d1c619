/*
 * Turns a delay in milliseconds into an AlarmManager alarm for a PendingIntent. Each method adds
 * the delay to SystemClock.elapsedRealtime(), which counts from boot and includes deep sleep, so
 * wall-clock changes don't move the alarms. setExactAlarm always uses a wakeup type,
 * setWindowedAlarm uses one only when wakeup is true, and every other method uses plain
 * ELAPSED_REALTIME.
 */
package org.calvanix.autodonotdisturb.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

public class AlarmScheduler {
    private AlarmManager alarmManager;
    private Context context;

    public AlarmScheduler(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void cancelAlarm(PendingIntent intent) {
        alarmManager.cancel(intent);
    }

    public void setExactAlarm(long time, PendingIntent intent) {
        // On API 23 and later the allow-while-idle variant lets the alarm still fire while the
        // device is in Doze. Older versions have no Doze, so plain setExact is enough there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, intent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, intent);
        }
    }

    public void setRepeatingAlarm(long from, long freq, PendingIntent intent) {
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + from, freq, intent);
    }

    /**
     * This is a non-wakeup alarm. If the device is asleep when it falls due, it is delivered when
     * the device next wakes.
     */
    public void setIdleAlarm(long time, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time, intent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time, intent);
        }
    }

    public void setInexactRepeatingAlarm(long from, long freq, PendingIntent intent) {
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + from, freq, intent);
    }

    public void setWindowedAlarm(long runAt, PendingIntent intent, long window, boolean wakeup) {
        // wakeup only chooses the alarm type: the alarm still fires anywhere within the
        // window.
        alarmManager.setWindow(wakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + runAt, window, intent);
    }
}
