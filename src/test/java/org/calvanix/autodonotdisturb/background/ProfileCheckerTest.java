/*
 * Robolectric tests of the profile check. Each test saves profiles with their conditions, then
 * sets the device state those conditions read: charging, through a sticky battery broadcast, and
 * car mode, through the UI mode manager. It then runs a check by broadcasting to ProfileChecker
 * and asserts on the interruption filter, the ringer mode, the music volume, the active profile
 * and the status notification. setUp sets a normal ringer and a music volume of 5. That baseline
 * is the state every test expects to get back once no profile matches any more. The last two tests
 * cover storing the last location and which intent a scheduled check alarm carries.
 */
package org.calvanix.autodonotdisturb.background;

import static android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS;
import static android.app.NotificationManager.INTERRUPTION_FILTER_ALL;
import static android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY;
import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.CarUIModeActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.DeviceChargingCondition;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profile.AudioChannel;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profile.VolumeAction;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.profiles.ProfilePriority;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the check applies the matching profile of highest priority and reverts when none matches. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCheckerTest
{
    private Application app;
    private NotificationManager notifications;
    private AudioManager audio;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetApp( app );
        notifications = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
        shadowOf( notifications ).setNotificationPolicyAccessGranted( true );
        PrivacyConsentManager.getInstanceAndLoad( app ).setPrivacyConsent( app, true );
        audio = (AudioManager) app.getSystemService( Context.AUDIO_SERVICE );
        // The baseline that the REVERT actions must restore: a normal ringer, music volume 5 and,
        // since no DND is set, INTERRUPTION_FILTER_ALL.
        audio.setRingerMode( RINGER_MODE_NORMAL );
        audio.setStreamVolume( STREAM_MUSIC, 5, 0 );
    }

    /** Vibrate, a DND mode and a music volume while active; REVERT of all three when it ends. Saved as the editor does. */
    private Profile profile( String name, ProfilePriority priority, DndMode dnd, int music, ActivationCondition condition ) throws Exception
    {
        // The random id keeps two profiles in the same test from colliding.
        Profile profile = new Profile( UUID.randomUUID().toString(), name, true, priority,
                new AudioProfile( RingerMode.VIBRATE, dnd, new ArrayList<>( Collections.singletonList(
                        new AudioChannel( VolumeAction.SET_VOLUME, STREAM_MUSIC, music ) ) ) ),
                new AudioProfile( RingerMode.REVERT, DndMode.REVERT, new ArrayList<>( Collections.singletonList(
                        new AudioChannel( VolumeAction.REVERT, STREAM_MUSIC ) ) ) ) );
        ProfileManager.loadInstance( app ).saveProfile( profile, app );
        profile.getGroupActivationCondition().addCondition( app, condition );
        ProfileManager.loadInstance( app ).saveProfile( profile, app );
        return profile;
    }

    private void charging( boolean charging )
    {
        // Sent sticky, so the last battery status can still be read after the broadcast has been
        // delivered.
        app.sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING ) );
    }

    private void carMode( int type )
    {
        shadowOf( (UiModeManager) app.getSystemService( Context.UI_MODE_SERVICE ) ).setCurrentModeType( type );
    }

    /** What the check alarm does: a broadcast to the manifest's ProfileChecker. */
    private void check()
    {
        // Explicit to the receiver class, so only ProfileChecker gets it.
        app.sendBroadcast( new Intent( app, ProfileChecker.class ) );
        TestSupport.idleMain();
    }

    private void assertState( int filter, int ringer, int music )
    {
        // The interruption filter comes from the shadowed NotificationManager, which the profile's
        // DND mode changes.
        assertEquals( filter, notifications.getCurrentInterruptionFilter() );
        assertEquals( ringer, audio.getRingerMode() );
        assertEquals( music, audio.getStreamVolume( STREAM_MUSIC ) );
    }

    private String status()
    {
        return TestSupport.notificationText( app, DndNotifications.NOTIFICATION_ID );
    }

    @Test
    public void higherMatchingProfileReplacesTheActiveOneThenAllIsRevertedWhenNoneMatches() throws Exception
    {
        // Two profiles whose conditions can be switched on separately: Low (LOW priority, PRIORITY
        // DND, music 3, car mode) and High (HIGH priority, ALARMS DND, music 2, charging).
        profile( "Low", ProfilePriority.LOW, DndMode.PRIORITY, 3, new CarUIModeActivationCondition() );
        profile( "High", ProfilePriority.HIGH, DndMode.ALARMS, 2, new DeviceChargingCondition() );
        carMode( Configuration.UI_MODE_TYPE_CAR );
        check();
        // Only Low matches, so its PRIORITY filter, vibrate and music 3 are applied.
        assertState( INTERRUPTION_FILTER_PRIORITY, RINGER_MODE_VIBRATE, 3 );
        charging( true );
        check();
        // High now matches too and takes over from Low with ALARMS and music 2.
        assertState( INTERRUPTION_FILTER_ALARMS, RINGER_MODE_VIBRATE, 2 );
        // The status notification shows the v2 string formatted with the active profile's name.
        assertEquals( app.getString( R.string.v2, "High" ), status() );

        charging( false );
        carMode( Configuration.UI_MODE_TYPE_NORMAL );
        check();
        // With nothing matching, the state goes back to what it was before Low: ALL, normal
        // ringer, music 5. It does not go back to Low's PRIORITY filter and volume 3, which were
        // in force just before High.
        assertState( INTERRUPTION_FILTER_ALL, RINGER_MODE_NORMAL, 5 );
        // With no profile active, the status notification shows the w2 string.
        assertEquals( app.getString( R.string.w2 ), status() );
    }

    @Test
    public void activeProfileKeepsItsPlaceAgainstEqualPriorityUntilItEnds() throws Exception
    {
        // Both profiles have NORMAL priority, so only the order in which they began to match can
        // decide between them.
        Profile first = profile( "First", ProfilePriority.NORMAL, DndMode.PRIORITY, 3, new DeviceChargingCondition() );
        Profile second = profile( "Second", ProfilePriority.NORMAL, DndMode.ALARMS, 2, new CarUIModeActivationCondition() );
        charging( true );
        check();
        carMode( Configuration.UI_MODE_TYPE_CAR );
        check();
        // First matched first and stays active even though Second now matches too: an equal
        // priority does not displace the active profile.
        assertEquals( first, ActiveProfileManager.getInstance( app ).getActiveProfile() );
        assertState( INTERRUPTION_FILTER_PRIORITY, RINGER_MODE_VIBRATE, 3 );

        charging( false );
        check();
        // Once First stops matching, Second, which still matches, takes over on the same check.
        assertEquals( second, ActiveProfileManager.getInstance( app ).getActiveProfile() );
        assertState( INTERRUPTION_FILTER_ALARMS, RINGER_MODE_VIBRATE, 2 );
        carMode( Configuration.UI_MODE_TYPE_NORMAL );
        check();
        assertState( INTERRUPTION_FILTER_ALL, RINGER_MODE_NORMAL, 5 ); // the state from before both
    }

    @Test
    public void aFixSavedInAFreshProcessIsStored()
    {
        // The snapshot is given the provider, longitude 4.0 and latitude 52.0, and the same
        // latitude must come back when it is loaded.
        ProfileChecker.saveLastLocation( app, new LocationSnapshot( "gps", 4.0, 52.0 ) );
        assertEquals( 52.0, ProfileChecker.loadLastLocation( app ).getLatitude(), 0 );
    }

    @Test
    public void exactCheckWithAnIntentFiresThatIntent()
    {
        ProfileChecker.scheduleCheckAfter( app, 500 ); // as the end of each check does
        // The check is outdated-only, and the exact alarm is scheduled after the plain one.
        ProfileChecker.scheduleExactCheckWithIntent( app, 1000,
                new Intent( app, ProfileChecker.class ).putExtra( ProfileChecker.ONLY_RUN_IF_OUTDATED, true ) );
        // The assertion holds only if the alarm found carries ONLY_RUN_IF_OUTDATED. That shows the
        // exact check's intent is the one left scheduled, not the plain intent from
        // scheduleCheckAfter.
        Intent fired = shadowOf( shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) )
                .getNextScheduledAlarm().operation ).getSavedIntent();
        assertTrue( fired.getBooleanExtra( ProfileChecker.ONLY_RUN_IF_OUTDATED, false ) );
    }
}
