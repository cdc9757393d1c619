package org.calvanix.autodonotdisturb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/** What the tests share. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** Installs an in-memory WorkManager that runs on the calling thread (work-testing's job). */
    public static WorkManager initWorkManager( Context context )
    {
        Configuration configuration = new Configuration.Builder()
                .setExecutor( Runnable::run ).setTaskExecutor( Runnable::run ).build();
        WorkManagerImpl.setDelegate( new WorkManagerImpl( context, configuration,
                new WorkManagerTaskExecutor( configuration.getTaskExecutor() ), true ) );
        return WorkManager.getInstance( context );
    }

    public static void idleMain()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** resetSingletons, plus the cached preferences and throttle times that would outlive the test's application. */
    public static void resetAppState()
    {
        resetSingletons();
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.util2.Preferences.class, "prefs", null );
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.background.ProfileChecker.class, "preferences", null );
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.background.ProfileChecker.class, "lastRunTime", 0L );
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.util2.LocationPermissions.class, "lastCheckTime", 0L );
    }

    /** Launches MainActivity as the launcher does, waits for the threads its start spawns, then idles the main looper. */
    public static org.calvanix.autodonotdisturb.ui.MainActivity startMain() throws InterruptedException
    {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        org.calvanix.autodonotdisturb.ui.MainActivity activity = org.robolectric.Robolectric
                .buildActivity( org.calvanix.autodonotdisturb.ui.MainActivity.class ).setup().get();
        for( Thread t : Thread.getAllStackTraces().keySet() )
            if( !before.contains( t ) && t.getName().startsWith( "Thread-" ) ) t.join( 10000 );
        idleMain();
        return activity;
    }

    /**
     * A new enabled profile holding the given conditions, saved as the editors save it, as the only
     * profile: ProfileManager is a singleton, and the profiles of earlier tests live on in it.
     */
    public static org.calvanix.autodonotdisturb.profiles.Profile newProfile( Context context,
            org.calvanix.autodonotdisturb.activationConditions.ActivationCondition... conditions )
    {
        // the profile store saves on an AsyncTask; run those in order, on the calling thread
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
        org.calvanix.autodonotdisturb.profiles.ProfileManager.loadInstance( context ).refreshProfiles( context );
        org.calvanix.autodonotdisturb.profiles.Profile profile = new org.calvanix.autodonotdisturb.profiles.Profile(
                java.util.UUID.randomUUID().toString(), "Test", true,
                org.calvanix.autodonotdisturb.profiles.ProfilePriority.getDefault(),
                new org.calvanix.autodonotdisturb.profile.AudioProfile( org.calvanix.autodonotdisturb.profile.RingerMode.VIBRATE,
                        org.calvanix.autodonotdisturb.profile.DndMode.getDefault() ),
                new org.calvanix.autodonotdisturb.profile.AudioProfile( org.calvanix.autodonotdisturb.profile.RingerMode.REVERT,
                        org.calvanix.autodonotdisturb.profile.DndMode.REVERT ) );
        for( org.calvanix.autodonotdisturb.activationConditions.ActivationCondition condition : conditions )
            profile.getGroupActivationCondition().removeCondition( context, condition ); // appends it
        org.calvanix.autodonotdisturb.profiles.ProfileManager.loadInstance( context ).saveProfile( profile, context );
        return profile;
    }

    /** Runs a profile check as its alarm does; true when the check found the profile matching. */
    public static boolean checkMatches( Context context, org.calvanix.autodonotdisturb.profiles.Profile profile )
    {
        org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager.getInstanceAndLoad( context ).setPrivacyConsent( context, true );
        context.sendBroadcast( new android.content.Intent( context, org.calvanix.autodonotdisturb.background.ProfileChecker.class ) );
        idleMain();
        return org.calvanix.autodonotdisturb.profiles.ActiveProfileManager.getInstance( context ).getValidProfiles().contains( profile );
    }

    /** Drops the app's singletons (their static "instance"), which would outlive the test's application. */
    public static void resetSingletons()
    {
        for( String name : new String[]{ "profiles.ProfileManager", "profiles.ActiveProfileManager",
                "profile.AudioStateManager", "premium.PremiumStatusManager", "premium.ProfileStore",
                "silence.TimedSilence", "logging.RollingLog", "privacy.PrivacyConsentManager",
                "rating.RatePromptManager", "geofence.AdaptiveGeofences", "bluetooth.BluetoothMonitor",
                "background.LocationTracker" } )
        {
            try
            {
                org.robolectric.util.ReflectionHelpers.setStaticField(
                        Class.forName( "org.calvanix.autodonotdisturb." + name ), "instance", null );
            }
            catch( ClassNotFoundException e )
            {
                throw new IllegalStateException( e );
            }
        }
    }

    /** Waits for the threads the app started with new Thread (Thread-N), so that none runs on into another test. */
    public static void joinAppThreads()
    {
        for( Thread thread : Thread.getAllStackTraces().keySet() )
            if( thread.getName().startsWith( "Thread-" ) && thread != Thread.currentThread() )
                try
                {
                    thread.join( 10000 );
                }
                catch( InterruptedException e )
                {
                    throw new IllegalStateException( e );
                }
    }

    /** joinAppThreads and resetAppState, plus the service, its Play-services connector, the tracker's client and the last status text. */
    public static void resetBackground()
    {
        joinAppThreads();
        resetAppState();
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.background.DNDService.class, "instance", null );
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.background.DNDService.class, "controller", null );
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.background.LocationTracker.class, "locationClient", null );
        org.robolectric.util.ReflectionHelpers.setStaticField( org.calvanix.autodonotdisturb.notification.DndNotifications.class, "lastStatusText", "" );
    }

    /** Idles the main looper until the condition holds, for work the app hands to its own threads (at most 10 s). */
    public static void idleUntil( java.util.function.BooleanSupplier condition ) throws InterruptedException
    {
        for( int i = 0; i < 1000 && !condition.getAsBoolean(); i++ )
        {
            idleMain();
            Thread.sleep( 10 );
        }
        idleMain();
    }
}
