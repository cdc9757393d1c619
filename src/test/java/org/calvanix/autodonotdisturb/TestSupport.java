/*
 * Helpers the Robolectric tests share to start from a clean app state, to drive the app's
 * asynchronous work to completion, and to build and check profiles. resetApp runs before a test
 * touches the app. idleMain and settle drain queued work. newProfile, checkMatches and
 * notificationText set up a profile check and observe its outcome.
 */
package org.calvanix.autodonotdisturb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.LocationTracker;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.profiles.ProfilePriority;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;
import org.calvanix.autodonotdisturb.util2.Preferences;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share. */
public final class TestSupport
{
    /**
     * Holds only static helpers.
     */
    private TestSupport()
    {
    }

    /**
     * The app as a new process finds it: the threads of earlier tests done, the static state that would
     * outlive a test's application dropped, and an in-memory WorkManager running on the calling thread
     * (the manifest's startup provider doesn't run under Robolectric).
     */
    public static void resetApp( Context context )
    {
        // The earlier tests' threads are waited for first, so none writes static state after it is
        // cleared.
        joinAppThreads();
        // Each listed class must have a static field named instance; clearing it makes the next
        // getInstance build and load afresh.
        for( String name : new String[]{ "profiles.ProfileManager", "profiles.ActiveProfileManager",
                "profile.AudioStateManager", "premium.PremiumStatusManager", "premium.ProfileStore",
                "silence.TimedSilence", "logging.RollingLog", "privacy.PrivacyConsentManager",
                "rating.RatePromptManager", "geofence.AdaptiveGeofences", "bluetooth.BluetoothMonitor",
                "background.LocationTracker", "background.DNDService" } )
            ReflectionHelpers.setStaticField( ReflectionHelpers.loadClass( TestSupport.class.getClassLoader(),
                    "org.calvanix.autodonotdisturb." + name ), "instance", null );
        // Other statics cached across tests are put back to their starting values.
        ReflectionHelpers.setStaticField( Preferences.class, "prefs", null );
        ReflectionHelpers.setStaticField( ProfileChecker.class, "preferences", null );
        ReflectionHelpers.setStaticField( ProfileChecker.class, "lastRunTime", 0L );
        ReflectionHelpers.setStaticField( LocationPermissions.class, "lastCheckTime", 0L );
        ReflectionHelpers.setStaticField( DNDService.class, "controller", null );
        ReflectionHelpers.setStaticField( LocationTracker.class, "locationClient", null );
        ReflectionHelpers.setStaticField( DndNotifications.class, "lastStatusText", "" );
        // Both executors run work inline, so work enqueued by the app runs during the enqueue
        // call.
        Configuration configuration = new Configuration.Builder()
                .setExecutor( Runnable::run ).setTaskExecutor( Runnable::run ).build();
        // Installs this instance as the one WorkManager hands out.
        WorkManagerImpl.setDelegate( new WorkManagerImpl( context, configuration,
                new WorkManagerTaskExecutor( configuration.getTaskExecutor() ), true ) );
    }

    public static void idleMain()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /**
     * Waits for the threads the app started with new Thread (Thread-N), so that none runs on into another test;
     * true when one of them ended meanwhile (it may have queued AsyncTasks).
     */
    private static boolean joinAppThreads()
    {
        boolean ended = false;
        // Threads made with new Thread and no name get the default name Thread-N; these are the
        // app's.
        for( Thread thread : Thread.getAllStackTraces().keySet() )
            if( thread.getName().startsWith( "Thread-" ) && thread != Thread.currentThread() )
                try
                {
                    // Waits at most 10 s per thread; one still alive after that is left running
                    // and does not count as ended.
                    thread.join( 10000 );
                    ended |= !thread.isAlive();
                }
                catch( InterruptedException e )
                {
                    throw new IllegalStateException( e );
                }
        return ended;
    }

    /**
     * Runs what the app handed on until nothing is left: the main looper's work due now, its AsyncTasks
     * and its own threads (the checks, the Play-services connector, the activity's loader run on them).
     */
    public static void settle() throws Exception
    {
        // Repeated because each kind of work can queue more of another kind: a thread can post to
        // the looper, which can start an AsyncTask.
        do
        {
            idleMain();
            FutureTask<Void> queued = new FutureTask<>( () -> null ); // runs after the AsyncTasks before it
            // The serial executor runs tasks one at a time in order, so get returns only after the
            // AsyncTasks queued earlier. It throws if they take more than 10 s.
            AsyncTask.SERIAL_EXECUTOR.execute( queued );
            queued.get( 10, TimeUnit.SECONDS );
        }
        while( joinAppThreads() || !shadowOf( Looper.getMainLooper() ).isIdle() );
    }

    /** Launches MainActivity as the launcher does and lets its start settle. */
    public static MainActivity startMain() throws Exception
    {
        // setup takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        settle();
        return activity;
    }

    /**
     * A new enabled profile holding the given conditions, saved as the editors save it, as the only
     * profile: ProfileManager is a singleton, and the profiles of earlier tests live on in it.
     */
    public static Profile newProfile( Context context, ActivationCondition... conditions )
    {
        // the app's AsyncTasks (the address search among them) run in order, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
        // Cleared first so this profile is the only one.
        ProfileManager.loadInstance( context ).removeAllProfiles( context );
        Profile profile = new Profile( UUID.randomUUID().toString(), "Test", true, ProfilePriority.getDefault(),
                new AudioProfile( RingerMode.VIBRATE, DndMode.getDefault() ),
                new AudioProfile( RingerMode.REVERT, DndMode.REVERT ) );
        for( ActivationCondition condition : conditions )
            profile.getGroupActivationCondition().addCondition( context, condition );
        // Saved through ProfileManager as the editors do.
        ProfileManager.loadInstance( context ).saveProfile( profile, context );
        return profile;
    }

    /** The text of the app's notification with this id, or null while none is posted. */
    public static String notificationText( Context context, int id )
    {
        Notification notice = shadowOf( (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ) )
                .getNotification( id );
        // Null when no notification with this id is posted.
        return notice == null ? null : notice.extras.getCharSequence( Notification.EXTRA_TEXT ).toString();
    }

    /** Runs a profile check as its alarm does; true when the check found the profile matching. */
    public static boolean checkMatches( Context context, Profile profile )
    {
        PrivacyConsentManager.getInstanceAndLoad( context ).setPrivacyConsent( context, true );
        // An explicit broadcast to the ProfileChecker receiver; it is delivered on the main
        // looper, which idleMain then runs.
        context.sendBroadcast( new Intent( context, ProfileChecker.class ) );
        idleMain();
        // A match is read from the active profile manager's valid profiles after the check has
        // run.
        return ActiveProfileManager.getInstance( context ).getValidProfiles().contains( profile );
    }
}
