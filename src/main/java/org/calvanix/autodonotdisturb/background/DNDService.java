/*
 * Keeps the app's checking machinery running as a foreground service, and holds the static helpers
 * that start it, stop it and schedule its restart. onStartCommand publishes the instance, goes
 * foreground, connects a PlayServicesConnector and sets a repeating alarm that broadcasts to
 * ProfileChecker. It then starts location tracking, registers receivers for Wi-Fi, Bluetooth,
 * battery and car mode, enqueues the periodic BackgroundWorker and runs the checks. Other code
 * reaches the live service through the static instance and controller fields, and a shared lock
 * guards some of these reads. onDestroy cancels the alarm, clears both fields and unregisters the
 * receivers.
 */
package org.calvanix.autodonotdisturb.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.concurrent.TimeUnit;

import org.calvanix.autodonotdisturb.bluetooth.BluetoothMonitor;
import org.calvanix.autodonotdisturb.events.BatteryStatusChangeReceiver;
import org.calvanix.autodonotdisturb.events.BluetoothDeviceListener;
import org.calvanix.autodonotdisturb.events.ProfileRecheckReceiver;
import org.calvanix.autodonotdisturb.events.ServiceProfileCheckReceiver;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofences;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.premium.PremiumStatusManager;
import org.calvanix.autodonotdisturb.premium.ProfileStore;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.util2.PlayServicesConnector;
import org.calvanix.autodonotdisturb.util2.Preferences;

public class DNDService extends Service{
    private AdaptiveGeofences geofences;
    private LocationTracker locationTracker;
    private Looper looper;
    /**
     * The service's startForeground calls, refreshNotification and the worker's ForegroundInfo all
     * use this id, so they update one notification slot.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Guards changes to instance and controller in the start, restart, destroy and lookup helpers.
     */
    private static final Object lock = new Object();
    /**
     * Set by onStartCommand and onBind and cleared by onDestroy and stopService; isRunning treats
     * null as no service.
     */
    private static volatile DNDService instance = null;
    /**
     * Elapsed-realtime milliseconds of the last full run of checkProfilesIfStale, compared against
     * its 1_800_000 threshold.
     */
    private long lastCheckTime = -1;
    /**
     * One receiver object is registered for two Wi-Fi actions; a single unregisterReceiver call
     * removes both registrations.
     */
    private ProfileRecheckReceiver wifiStateReceiver;
    private BluetoothDeviceListener bluetoothReceiver;
    private BatteryStatusChangeReceiver batteryReceiver;
    private ServiceProfileCheckReceiver carModeReceiver;
    /**
     * Stays false until onStartCommand has finished its setup; only starts that find it false try
     * to go foreground.
     */
    private boolean running = false;


    /**
     * Static, so it outlives any one instance; restartController and onStartCommand destroy the
     * old connector before replacing it, and onDestroy nulls it.
     */
    private static PlayServicesConnector controller;

    /**
     * Does nothing when no service exists; otherwise the 30-minute throttle in
     * checkProfilesIfStale decides whether any work happens.
     */
    public static void requestProfileCheck(){
        if(instance != null){
            instance.checkProfilesIfStale();
        }
    }

    /**
     * The action, component and request code are fixed, so the PendingIntent built here in
     * onStartCommand matches the one built in onDestroy, and cancelAlarm can find the alarm.
     * Extras do not take part in that match.
     */
    private PendingIntent createCheckerIntent(Context context){
        Intent intent = new Intent(context, ProfileChecker.class);
        intent.putExtra(ProfileChecker.ONLY_RUN_IF_OUTDATED, true);
        intent.setAction("org.calvanix.autodonotdisturb.DNDService.ProfileCheckerCall");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getBroadcast(context, ProfileChecker.REQUEST_CODE_OTHER, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * The notification is built with the live service when there is one, otherwise with the given
     * context.
     */
    public static ForegroundInfo createForegroundNotification(Context context){
        Notification notification = DndNotifications.buildStatusNotification(getServiceOrContext(context));
        return new ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    /**
     * Returns null before the first start command and after onDestroy.
     */
    public static PlayServicesConnector getController() {
        return controller;
    }

    /**
     * Falls back to the main looper when no service exists; otherwise returns the looper captured
     * in onStartCommand.
     */
    public static Looper getLooper(){
        DNDService service = instance;
        if(service == null) return Looper.getMainLooper();
        return service.looper;
    }

    public static boolean isRunning() {
        synchronized (lock){
            return instance != null;
        }
    }

    /**
     * All setup happens in onStartCommand, which runs again on every start.
     */
    @Override
    public void onCreate() {}

    /**
     * With no service, this stops and schedules a restart instead. Otherwise the instance is
     * checked again under the lock, because it may have been cleared between the first check and
     * taking the lock.
     */
    public static void restartController(Context context){
        if(instance == null){
            stopService(context);
        } else {
            synchronized (lock){
                if(instance == null){
                    return;
                } else {
                    if (controller != null) controller.destroy();
                    controller = new PlayServicesConnector();
                    controller.connect(instance);
                }
            }
        }
    }

    /**
     * The instance is cleared before scheduleRestart runs, so its isRunning check fails and the
     * restart alarm is set. The alarm is also set when no service existed.
     */
    public static void stopService(Context context) {
        DNDService service = instance;
        if(service != null){
            service.stopSelf();
            service.running = false;
            instance = null;
        }

        scheduleRestart(context);
    }

    @Keep
    public static class ServiceStartReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            DNDService.startService(context);
        }
    }


    /**
     * Lets callers use the service as their Context while it runs, and their own context
     * otherwise.
     */
    public static Context getServiceOrContext(Context context){
        synchronized (lock){
            if(instance != null) return instance;
        }
        return context;
    }

    /**
     * Re-posts the status notification of the running service, so a change to the notification
     * settings shows at once. Does nothing while no service is running. Posted to the main looper,
     * because a preference change listener calls this before the new value is saved.
     */
    public static void refreshNotification(Context context){
        final DNDService service = instance;
        if(service == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, DndNotifications.buildStatusNotification(service));
            }
        });
    }

    /**
     * Does nothing while a service is registered. The exact alarm fires a broadcast to
     * ServiceStartReceiver, which calls startService; the delay is handed to AlarmScheduler as
     * 10L.
     */
    public static void scheduleRestart(Context context){
        synchronized (lock){
            if(isRunning()) return;
        }
        Intent intent = new Intent(context, ServiceStartReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        AlarmScheduler scheduler = new AlarmScheduler(context);

        scheduler.setExactAlarm(10L, pendingIntent);
    }

    /**
     * Nothing happens if a service is already registered. A failure from startForegroundService is
     * logged to Logcat and the rolling log but not rethrown, so callers get no signal of it.
     */
    public static void startService(Context context){
        synchronized (lock){
            if(isRunning()) return;
            Intent service = new Intent(context, DNDService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                try {
                    context.startForegroundService(service);
                } catch (Exception e) {

                    Log.e("AutoDoNotDisturb", "Error starting foreground service", e);
                    RollingLog.loadInstance(context).logMessage("Error starting foreground service: " + e.getMessage(), true);
                }
            } else {
                context.startService(service);
            }
        }
    }

    public void checkProfilesIfStale(){
        // Example: with lastCheckTime at 1,000,000, a call at 2,500,000 differs by 1,500,000 and
        // does nothing, while a call at 2,900,000 differs by 1,900,000 and runs.
        if(SystemClock.elapsedRealtime() - lastCheckTime > 1_800_000){
            PremiumStatusManager.ensureInstance(getApplicationContext()).initBilling(getApplicationContext(), true);
            ProfileStore.getInstance(getApplicationContext()).refresh(false, getApplicationContext());
            // When premium is unavailable, the store is told at once, then owned purchases are
            // reloaded asynchronously and restored only on success.
            if (!PremiumStatusManager.ensureInstance(getApplicationContext()).isAvailable()){
                ProfileStore.getInstance(getApplicationContext()).onPremiumUnavailable(getApplicationContext());
                final PremiumStatusManager manager = PremiumStatusManager.ensureInstance(getApplicationContext());
                manager.getBillingProcessor(getApplicationContext()).loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesError() {

                    }

                    @Override
                    public void onPurchasesSuccess() {
                        manager.restorePurchases(getApplicationContext());
                    }
                });
            }
            // Set after the asynchronous load has only been requested, so the next 30-minute
            // window counts from the request, not from its result.
            lastCheckTime = SystemClock.elapsedRealtime();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, but the instance is still recorded so the static helpers can reach
        // this service.
        instance = this;
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a start command arriving later goes foreground again.
        this.running = false;

        synchronized (lock) {
            AlarmScheduler scheduler = new AlarmScheduler(this);
            // Builds an equal PendingIntent to the one passed to setInexactRepeatingAlarm, which
            // is what lets the alarm be cancelled.
            scheduler.cancelAlarm(createCheckerIntent(this));
            instance = null;
            if (controller != null) {
                controller.destroy();
                controller = null;
            }
            BluetoothMonitor.getInstance(this).disconnectAll(this);
            if (bluetoothReceiver != null) unregisterReceiver(bluetoothReceiver);
            if (wifiStateReceiver != null) unregisterReceiver(wifiStateReceiver);
            if (batteryReceiver != null) unregisterReceiver(batteryReceiver);
            if (carModeReceiver != null) unregisterReceiver(carModeReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RollingLog.loadInstance(this).logMessage("Foreground service start", true);

        synchronized (lock){
            instance = this;
            // Only a start that finds running false tries to go foreground; later start commands
            // on a running instance skip this.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !running){
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        startForeground(NOTIFICATION_ID, DndNotifications.buildStatusNotification(this), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
                    }
                    startForeground(NOTIFICATION_ID, DndNotifications.buildStatusNotification(this));
                } catch (Exception e) {
                    Log.e("AutoDoNotDisturb", "Error starting foreground service", e);
                    RollingLog.loadInstance(this).logMessage("Error starting foreground service: " + e.getMessage(), true);
                }
            }

            // The looper of the thread delivering onStartCommand, which getLooper hands out to
            // other code.
            looper = Looper.myLooper();
            // A repeated start on the same instance replaces the connector and the receivers
            // below, so the earlier ones are released first.
            if (controller != null) controller.destroy();
            controller = new PlayServicesConnector();
            controller.connect(this);
            AlarmScheduler scheduler = new AlarmScheduler(this);
            // Both the first delay and the interval use the same 1_800_000 figure as the staleness
            // threshold in checkProfilesIfStale.
            scheduler.setInexactRepeatingAlarm(1_800_000, 1_800_000, createCheckerIntent(this));
        }

        DndNotifications.createNotificationChannels(this);

        // Called only so the manager exists; the returned instance is not used.
        ProfileManager.getInstance(this);

        checkProfilesIfStale();

        locationTracker = LocationTracker.getSharedInstance(this);
        locationTracker.startLocationUpdates(this);

        geofences = AdaptiveGeofences.getInstance(this);

        if (wifiStateReceiver != null) unregisterReceiver(wifiStateReceiver);
        wifiStateReceiver = new ProfileRecheckReceiver();
        // Both Wi-Fi actions go to one receiver so that a single unregisterReceiver call releases
        // them.
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        if (bluetoothReceiver != null) unregisterReceiver(bluetoothReceiver);
        bluetoothReceiver = new BluetoothDeviceListener();
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        if (batteryReceiver != null) unregisterReceiver(batteryReceiver);
        batteryReceiver = new BatteryStatusChangeReceiver();
        // ACTION_CHARGING and ACTION_DISCHARGING exist only from API 23, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(batteryReceiver, new IntentFilter(BatteryManager.ACTION_CHARGING));
            registerReceiver(batteryReceiver, new IntentFilter(BatteryManager.ACTION_DISCHARGING));
        }
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state as soon as it is registered.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (carModeReceiver != null) unregisterReceiver(carModeReceiver);
        carModeReceiver = new ServiceProfileCheckReceiver();
        registerReceiver(carModeReceiver, new IntentFilter(UiModeManager.ACTION_ENTER_CAR_MODE));
        registerReceiver(carModeReceiver, new IntentFilter(UiModeManager.ACTION_EXIT_CAR_MODE));

        // Called only so the monitor exists before checks run; onDestroy disconnects it.
        BluetoothMonitor.getInstance(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The interval is never below 900,000 ms, the WorkManager minimum. A preference of
            // 600,000 becomes 900,000, and 3,600,000 stays as it is.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(BackgroundWorker.class, Math.max(900_000L, Preferences.getBackgroundTaskInterval(this)), TimeUnit.MILLISECONDS).build();
            // A fixed unique name with REPLACE means each start replaces the earlier schedule
            // instead of adding a second job, and the period restarts from this call.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("ADNDBackgroundWork", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        }

        ProfileChecker.runChecksInBackground(DNDService.this);
        // Set only after every step above has run, so an exception partway through leaves running
        // false.
        running = true;
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }
}
