/*
 * Runs a location check for the adaptive geofences whenever this broadcast arrives, using the Play
 * Services connector held by DNDService, and then re-arms its own alarm. The static helpers wrap a
 * broadcast to this receiver in a PendingIntent and hand it to AlarmScheduler, either as an exact
 * alarm or as an idle alarm. sendTrigger fires the same broadcast at once, without an alarm.
 * Because every PendingIntent here uses request code 3, ones built from equal intents match each
 * other.
 */
package org.calvanix.autodonotdisturb.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.calvanix.autodonotdisturb.background.AlarmScheduler;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.util2.PlayServicesConnector;

public class AdaptiveGeofencesBGTask extends BroadcastReceiver {

    /**
     * Shared by every PendingIntent built here, so two intents that compare equal resolve to the
     * same PendingIntent.
     */
    public static final int REQUEST_CODE = 3;

    //<editor-fold desc="Retry and Scheduling">
    public static class RetryOptions{
        /**
         * 1000 * 60 * 5 = 300000 ms, five minutes.
         */
        public long timeoutMillis = 1000 * 60 * 5;
        /**
         * Picks the branch in onReceive's finally block: true arms an exact wakeup, false arms an
         * idle alarm.
         */
        public boolean repeat = false;
    }
    public static void scheduleWakeup(Context context, long timeout){
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.setExactAlarm(timeout, defaultPendingIntent(context));
    }
    public static void scheduleWakeupWithIntent(Context context, long timeout, Intent intent){
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.setExactAlarm(timeout, makePendingIntent(context, intent));
    }
    public static void scheduleDefault(Context context){
        // Five minutes, the same as the RetryOptions default.
        scheduleRepeat(context, 1000 * 60 * 5);
    }
    public static void scheduleRepeat(Context context, long timeout){
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.setIdleAlarm(timeout, defaultPendingIntent(context));
    }
    public static void scheduleRepeatWithIntent(Context context, long timeout, Intent intent){
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.setIdleAlarm(timeout, makePendingIntent(context, intent));
    }
    /**
     * Runs onReceive right away instead of waiting for an alarm to fire.
     */
    public static void sendTrigger(Context context){
        context.sendBroadcast(new Intent(context, AdaptiveGeofencesBGTask.class));
    }
    //</editor-fold>
    //<editor-fold desc="Internal">
    public static PendingIntent defaultPendingIntent(Context ctx){
        return makePendingIntent(ctx, new Intent(ctx, AdaptiveGeofencesBGTask.class));
    }
    public static PendingIntent makePendingIntent(Context context, Intent intent){
        // FLAG_IMMUTABLE only exists from API 23 (M), so older versions pass no flags.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                Build.VERSION.SDK_INT>= Build.VERSION_CODES.M? PendingIntent.FLAG_IMMUTABLE : 0);
    }
    //</editor-fold>
    //<editor-fold desc="BroadcastReceiver Overrides">
    @Override
    public synchronized void onReceive(final Context context, final Intent inIntent) {
        // Options are built fresh for each broadcast and nothing in the try block changes them, so
        // the finally block takes the scheduleRepeat branch with 300000 ms.
        final RetryOptions retryOptions = new RetryOptions();
        // Set default options
        retryOptions.timeoutMillis = 1000 * 60 * 5;
        retryOptions.repeat = false;
        try{
            final AdaptiveGeofences fences = AdaptiveGeofences.getInstance(context);
            final PlayServicesConnector conn = DNDService.getController();
            // With no live connector there is nothing to check location with; returning here still
            // runs the finally block, so the next alarm is armed anyway.
            if(conn == null || conn.isDestroyed()){
                Log.e("AutoDoNotDisturb", "AdaptiveGeofenceBGTask trying to run but no google API handler!");
                return;
            }
            fences.checkLocation(context, conn);
        }
        finally {
            // Runs on every path, including the early return and any exception thrown by
            // checkLocation, so the periodic check keeps going.
            if(retryOptions.repeat)
                scheduleWakeup(context, retryOptions.timeoutMillis);
            else
                scheduleRepeat(context, retryOptions.timeoutMillis);
        }
    }
    //</editor-fold>
}
