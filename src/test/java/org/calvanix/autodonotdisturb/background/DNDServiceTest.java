/*
 * Robolectric tests that run the foreground DND service the way the system would: started by boot
 * and by a check, by its periodic worker, by its check alarm, by the system events it listens for
 * and by location fixes. Each test then asserts on what the resulting checks left behind: how long
 * ago the last check ran, the active profile, the saved last location and the geofence state.
 * setUp grants location permissions, notification policy access and privacy consent before any
 * service start. Each test starts the service through `start`, which creates it, delivers one
 * start command and waits for its start-up work. tearDown destroys whatever service is still held.
 * Time moves only through `later`, which advances the main looper's clock, and alarms and
 * receivers are read back from Robolectric shadows.
 */
package org.calvanix.autodonotdisturb.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.CarUIModeActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationCondition;
import org.calvanix.autodonotdisturb.events.BatteryStatusChangeReceiver;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofences;
import org.calvanix.autodonotdisturb.geofence.GeoFence;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Jobs 16-18: the foreground service (started at boot and by the checks) with its receivers, alarm, periodic
 * work and location tracking; the re-checks on events; fixes saved and followed by location conditions.
 */
@RunWith(RobolectricTestRunner.class)
public class DNDServiceTest
{
    private Application app;
    /**
     * Kept so tearDown can destroy the service. A test that destroys the service itself sets this
     * to null, so tearDown does not destroy it a second time.
     */
    private ServiceController<DNDService> service;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetApp( app );
        // The boot test expects tracking to be on, and the fix tests need the location manager to
        // hand fixes to the tracker.
        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION );
        // The profiles set a DND mode, and Android only lets an app change the interruption filter
        // once it has notification policy access.
        shadowOf( (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE ) ).setNotificationPolicyAccessGranted( true );
        PrivacyConsentManager.getInstanceAndLoad( app ).setPrivacyConsent( app, true );
        ShadowAlarmManager.setAutoSchedule( true ); // the app's alarms fire as the clock moves
    }

    @After
    public void tearDown()
    {
        // Null when the test already destroyed the service itself.
        if( service != null ) service.destroy();
    }

    /** Starts the service as the system does for the intent the app sent, and lets its start (tracking, a check) settle. */
    private DNDService start( Intent intent ) throws Exception
    {
        // Fails at once if the app asked to start some other component. This is what lets the boot
        // test prove that the boot broadcast led to this service.
        assertEquals( DNDService.class.getName(), intent.getComponent().getClassName() );
        // Runs the lifecycle in the system's order: onCreate first, then one onStartCommand with
        // flags 0 and start id 1.
        service = Robolectric.buildService( DNDService.class, intent ).create().startCommand( 0, 1 );
        // The start kicks off tracking and a check that do not finish on the calling thread, so
        // the assertions wait until that work is done.
        TestSupport.settle();
        return service.get();
    }

    /** A profile (vibrate, DND alarms; REVERT at the end) with the condition, saved as the editor saves it. */
    private Profile profile( ActivationCondition condition ) throws Exception
    {
        Profile profile = new Profile( "p", "P", true, null, new AudioProfile( RingerMode.VIBRATE, DndMode.ALARMS ),
                new AudioProfile( RingerMode.REVERT, DndMode.REVERT ) );
        // The profile is saved once before the condition is added and once after, so the stored
        // copy ends up holding the condition.
        ProfileManager.loadInstance( app ).saveProfile( profile, app );
        profile.getGroupActivationCondition().addCondition( app, condition );
        ProfileManager.loadInstance( app ).saveProfile( profile, app );
        return profile;
    }

    private Profile active()
    {
        return ActiveProfileManager.getInstance( app ).getActiveProfile();
    }

    private void later( Duration duration )
    {
        // Moves Robolectric's clock forward and runs every main-looper task that falls due in that
        // span. Because setUp turned on auto-scheduling, that includes the app's alarms.
        shadowOf( Looper.getMainLooper() ).idleFor( duration );
    }

    /** The 30-minute check alarm (request code 2), or null. */
    private ShadowAlarmManager.ScheduledAlarm checkAlarm()
    {
        // Scans every scheduled alarm and matches on both request code 2 and an interval of
        // 1800000 ms (30 minutes). A null result means the service never scheduled this alarm or
        // has cancelled it.
        for( ShadowAlarmManager.ScheduledAlarm alarm : shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms() )
            if( shadowOf( alarm.operation ).getRequestCode() == 2 && alarm.getIntervalMs() == 1800000 ) return alarm;
        return null;
    }

    private boolean batteryReceiverRegistered()
    {
        // Matches only a BatteryStatusChangeReceiver whose filter includes ACTION_POWER_CONNECTED,
        // so some other registration of the same class does not count.
        for( ShadowApplication.Wrapper wrapper : shadowOf( app ).getRegisteredReceivers() )
            if( wrapper.broadcastReceiver instanceof BatteryStatusChangeReceiver
                    && wrapper.intentFilter.hasAction( Intent.ACTION_POWER_CONNECTED ) ) return true;
        return false;
    }

    /** A minute on, the event is broadcast; answers how long ago the last check ran. */
    private long sinceCheckAfter( Intent event )
    {
        // The minute is what makes a fresh check visible. Before the event, the last check is at
        // least 60000 ms old, so a return value of 0 shows that the event itself ran a check.
        later( Duration.ofMinutes( 1 ) );
        app.sendBroadcast( event );
        // Runs the receivers that the broadcast reached, and the check they start.
        TestSupport.idleMain();
        return ProfileChecker.getTimeSinceLastRun();
    }

    /** The device reports a fix; ten seconds pass (the tracker asks for one every 8 s); what it set off settles. */
    private void fix( double latitude, float accuracy ) throws Exception
    {
        Location location = new Location( LocationManager.NETWORK_PROVIDER );
        location.setLatitude( latitude );
        // Every fence in these tests has longitude 4.0, so only the latitude moves a fix.
        location.setLongitude( 4.0 );
        location.setAccuracy( accuracy );
        // Both clocks are set to now, so the fix has an age of zero whichever clock the tracker
        // reads.
        location.setTime( System.currentTimeMillis() );
        location.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos() );
        shadowOf( (LocationManager) app.getSystemService( Context.LOCATION_SERVICE ) ).simulateLocation( location );
        later( Duration.ofSeconds( 10 ) );
        TestSupport.settle(); // a fence entered or left runs a check on its own thread
    }

    private double lastLatitude()
    {
        return ProfileChecker.loadLastLocation( app ).getLatitude();
    }

    @Test
    public void bootStartsTheServiceWithItsReceiversAlarmWorkAndTracking() throws Exception
    {
        for( int connected : new int[]{ BluetoothProfile.HEADSET, BluetoothProfile.A2DP } )
            shadowOf( BluetoothAdapter.getDefaultAdapter() ).setProfileProxy( connected, (BluetoothProfile) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{ BluetoothProfile.class },
                    ( self, method, args ) -> method.getName().equals( "equals" ) ? self == args[ 0 ] : Collections.emptyList() ) );
        // Boot is announced as the system announces it. The service intent the app sends in
        // response is then taken from the shadow and started for real.
        app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
        TestSupport.idleMain();
        DNDService running = start( shadowOf( app ).getNextStartedService() );

        // Shows that the service went to the foreground with its own notification id.
        assertEquals( DNDService.NOTIFICATION_ID, shadowOf( running ).getLastForegroundNotificationId() );
        assertTrue( LocationTracker.getInstance( app ).isTracking() );
        assertTrue( checkAlarm() != null && batteryReceiverRegistered() );
        // WorkManager tags each request with its worker's class name. So the first work under the
        // unique name being ENQUEUED with that tag shows that the periodic BackgroundWorker was
        // scheduled.
        WorkInfo job = WorkManager.getInstance( app ).getWorkInfosForUniqueWork( "ADNDBackgroundWork" ).get().get( 0 );
        assertTrue( job.getState() == WorkInfo.State.ENQUEUED && job.getTags().contains( BackgroundWorker.class.getName() ) );

        // Destroying the service must undo everything it started: the alarm is cancelled, the
        // receiver unregistered and the running flag cleared. The field is set to null so tearDown
        // does not destroy the service again.
        service.destroy();
        service = null;
        assertTrue( checkAlarm() == null && !batteryReceiverRegistered() && !DNDService.isRunning() );
        // A check run by the app asks for the service again.
        app.sendBroadcast( new Intent( app, ProfileChecker.class ) );
        TestSupport.idleMain();
        assertEquals( DNDService.class.getName(), shadowOf( app ).getNextStartedService().getComponent().getClassName() );
    }

    @Test
    public void periodicWorkRunsACheckInTheForeground() throws Exception
    {
        start( new Intent( app, DNDService.class ) );
        // Ages the start-up check by a minute, so a time-since-last-run of 0 afterwards can only
        // come from the worker.
        later( Duration.ofMinutes( 1 ) );
        ForegroundInfo[] foreground = new ForegroundInfo[ 1 ];
        // WorkerParameters built by hand: a random id, no input and no tags, run attempt 0 and
        // executors that run their work directly on the calling thread, so startWork completes
        // without a WorkManager. The progress updater is null. The last argument is the foreground
        // updater, which records the ForegroundInfo the worker asks for.
        WorkerParameters parameters = new WorkerParameters( UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, new WorkManagerTaskExecutor( Runnable::run ),
                WorkerFactory.getDefaultWorkerFactory(), null, ( context, id, info ) -> {
                    foreground[ 0 ] = info;
                    // Answers with a future that is already complete, so the worker's request to
                    // go to the foreground succeeds at once.
                    return CallbackToFutureAdapter.getFuture( completer -> completer.set( null ) );
                } );

        // get() blocks until the worker's result is in. With the executors above, the check has
        // already run on this thread by then.
        assertEquals( ListenableWorker.Result.success(), new BackgroundWorker( app, parameters ).startWork().get() );
        assertEquals( 0, ProfileChecker.getTimeSinceLastRun() );
        assertEquals( DNDService.NOTIFICATION_ID, foreground[ 0 ].getNotificationId() );
        // The worker asks for a location-type foreground service, which Android requires before
        // location can be used while running in the foreground.
        assertEquals( ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, foreground[ 0 ].getForegroundServiceType() );
    }

    @Test
    public void thirtyMinuteAlarmChecksOnlyWhenTheLastCheckIsOutdated() throws Exception
    {
        // With auto-scheduling off, the alarm fires only when fireAlarm is called, not just
        // because the clock moves.
        ShadowAlarmManager.setAutoSchedule( false );
        start( new Intent( app, DNDService.class ) );
        AlarmManager alarms = (AlarmManager) app.getSystemService( Context.ALARM_SERVICE );
        later( Duration.ofMinutes( 1 ) );
        // A minute after the start-up check, the alarm leaves it alone: the time since the last
        // run stays at 60000 ms, so no new check ran.
        shadowOf( alarms ).fireAlarm( checkAlarm() );
        TestSupport.idleMain();
        assertEquals( 60000, ProfileChecker.getTimeSinceLastRun() );

        // Now 13 minutes have passed since the last check, and firing the same alarm does run one
        // (the time since the last run is 0). So the point at which a check counts as outdated
        // lies somewhere between 1 and 13 minutes.
        later( Duration.ofMinutes( 12 ) );
        shadowOf( alarms ).fireAlarm( checkAlarm() );
        TestSupport.idleMain();
        assertEquals( 0, ProfileChecker.getTimeSinceLastRun() );
    }

    @Test
    public void eachEventRunsACheck() throws Exception
    {
        // The car-mode condition is false at first, so the start-up check leaves no profile
        // active.
        Profile profile = profile( new CarUIModeActivationCondition() );
        start( new Intent( app, DNDService.class ) );
        // Each event gets its own fresh minute through sinceCheckAfter, so each 0 shows a separate
        // check ran for that event.
        assertEquals( 0, sinceCheckAfter( new Intent( Intent.ACTION_POWER_CONNECTED ) ) );
        assertEquals( 0, sinceCheckAfter( new Intent( WifiManager.NETWORK_STATE_CHANGED_ACTION ) ) );
        assertEquals( 0, sinceCheckAfter( new Intent( BluetoothDevice.ACTION_ACL_CONNECTED ) ) );
        TestSupport.settle(); // the Bluetooth listener checks again on its own thread, 1.5 s later

        assertNull( active() );
        // Car mode is switched on before its broadcast, so the check that the broadcast starts
        // sees the condition as true.
        shadowOf( (UiModeManager) app.getSystemService( Context.UI_MODE_SERVICE ) ).setCurrentModeType( Configuration.UI_MODE_TYPE_CAR );
        assertEquals( 0, sinceCheckAfter( new Intent( UiModeManager.ACTION_ENTER_CAR_MODE ) ) );
        assertEquals( profile, active() );

        // The calendar provider's change goes to the receiver the manifest declares for it.
        Intent calendarChange = new Intent( Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI );
        // A minute passes, so the 0 below can only come from the calendar receiver's own check.
        later( Duration.ofMinutes( 1 ) );
        // Asks the package manager which receivers are declared for this intent. Each one is
        // created from its class name and given the intent directly.
        for( ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers( calendarChange, 0 ) )
            ( (BroadcastReceiver) Class.forName( receiver.activityInfo.name ).newInstance() ).onReceive( app, calendarChange );
        assertEquals( 0, ProfileChecker.getTimeSinceLastRun() );
    }

    @Test
    public void locationProfileFollowsTheFixesIntoAndOutOfItsPlace() throws Exception
    {
        LocationActivationCondition condition = new LocationActivationCondition();
        // The fence is 100 around latitude 52.0 and longitude 4.0. The LocationSnapshot takes the
        // longitude before the latitude.
        condition.setRegion( app, new GeoFence( "home", new LocationSnapshot( "map", 4.0, 52.0 ), 100 ) );
        Profile profile = profile( condition );
        start( new Intent( app, DNDService.class ) );

        fix( 52.0003, 20 ); // 33 m from the centre
        // The fix inside the fence is saved as the last location.
        assertEquals( 52.0003, lastLatitude(), 1e-9 );
        assertEquals( profile, active() );
        // Entering the fence marks its geofence entry as inside.
        assertTrue( AdaptiveGeofences.getInstance( app ).getGeofenceInfo( "home" ).isInside() );

        fix( 52.1, 20 ); // 11 km away
        assertEquals( 52.1, lastLatitude(), 1e-9 );
        // Leaving the fence ends the profile and removes the fence's geofence entry entirely; it
        // is not just marked as outside.
        assertNull( active() );
        assertNull( AdaptiveGeofences.getInstance( app ).getGeofenceInfo( "home" ) );
    }

    @Test
    public void onlySignificantFixesAreSaved() throws Exception
    {
        start( new Intent( app, DNDService.class ) );
        // The first fix is saved, with an accuracy of 50.
        fix( 52.0, 50 );
        fix( 52.0002, 50 ); // 22 m: inside the fix's own uncertainty
        // The latitude is still the first fix's, so the 22 m move was not saved.
        assertEquals( 52.0, lastLatitude(), 1e-9 );
        fix( 52.001, 10 ); // 111 m on
        // The 111 m move is well beyond either fix's accuracy, so this fix is saved.
        assertEquals( 52.001, lastLatitude(), 1e-9 );
    }
}
