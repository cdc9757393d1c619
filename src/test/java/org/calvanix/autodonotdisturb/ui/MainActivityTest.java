/*
 * Covers what MainActivity's start does. It opens Home in the stored language with the profiles in
 * the drawer, and refreshes the drawer on the UI thread. It asks for the permissions stored
 * conditions need and drops conditions whose permission is refused. It also shows the privacy
 * consent screen and its notice. installed grants what the tests treat as install-time permissions
 * and gives consent, and stored re-reads a profile from ProfileManager. check fires ProfileChecker
 * as a broadcast and returns the active profile, which shows whether profile checks run.
 */
package org.calvanix.autodonotdisturb.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.calvanix.autodonotdisturb.App;
import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationCondition;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Start (job 1), privacy consent (job 2), permission sweep and location explanation (job 3). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Restored after each test, because the stored language moves the JVM-wide default Locale, as
     * the first test asserts.
     */
    private final Locale before = Locale.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetApp( app );
    }

    @After
    public void restoreLocale()
    {
        Locale.setDefault( before );
    }

    @Test
    public void startOpensHomeInStoredLanguageWithDrawer() throws Exception
    {
        // The language is written into the default preferences and App.onCreate is run again, so
        // the start finds nl already stored.
        PreferenceManager.getDefaultSharedPreferences( app ).edit().putString( "appLanguage", "nl" ).commit();
        ( (App) app ).onCreate();
        Profile beta = TestSupport.newProfile( app );
        beta.setName( "Beta" );
        // Alpha gets a null priority and reuses Beta's settings. It is saved after Beta, yet it is
        // expected first in the drawer.
        ProfileManager.loadInstance( app ).saveProfile( new Profile( "a", "Alpha", true, null, beta.getOnActiveSetting(),
                beta.getOnInactiveSetting() ), app );

        MainActivity activity = TestSupport.startMain();

        assertTrue( activity.getSupportFragmentManager().findFragmentById( R.id.content_main ) instanceof ProfileListFragment );
        assertEquals( "nl", activity.getResources().getConfiguration().locale.getLanguage() );
        assertEquals( "nl", Locale.getDefault().getLanguage() );
        Menu menu = ( (NavigationView) activity.findViewById( R.id.navigationView ) ).getMenu();
        List<String> items = new ArrayList<>();
        for( int i = 0; i < menu.size(); i++ ) items.add( menu.getItem( i ).getTitle().toString() );
        assertEquals( Arrays.asList( "Home", "Alpha", "Beta", "New profile", "Pause", "Get premium", "Settings" ), items );
    }

    /** Grants what the system grants at install, plus notifications, and gives consent. */
    private void installed()
    {
        shadowOf( app ).grantPermissions( Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.POST_NOTIFICATIONS );
        PrivacyConsentManager.getInstanceAndLoad( app ).setPrivacyConsent( app, true );
    }

    private Profile stored( Profile profile )
    {
        return ProfileManager.loadInstance( app ).getProfile( profile.getId() );
    }

    @Test
    public void permissionSweepAsksWhatProfilesNeedAndExplainsLocation() throws Exception
    {
        installed();
        Profile profile = TestSupport.newProfile( app, new LocationActivationCondition(), new CalendarActivationCondition() );

        MainActivity activity = TestSupport.startMain();

        // one system request at a time: the calendar one, since notifications are granted
        Intent explain = null;
        String[] asked = null;
        // Started activities with an explicit component are the location explanation screen. Those
        // without a component are system permission requests, whose names come from
        // EXTRA_REQUEST_PERMISSIONS_NAMES. The last of each kind is kept.
        for( Intent started; ( started = shadowOf( activity ).getNextStartedActivity() ) != null; )
            if( started.getComponent() != null ) explain = started;
            else asked = started.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES );
        // Location is absent from the system request, because it goes through the explanation
        // screen first.
        assertArrayEquals( new String[] { Manifest.permission.READ_CALENDAR }, asked );

        // Runs the explanation screen from the intent the start sent.
        SensitivePermsRequestActivity screen = Robolectric.buildActivity( SensitivePermsRequestActivity.class, explain ).setup().get();
        // Clicking E6 is expected to finish the screen and request fine and coarse location
        // together.
        screen.findViewById( R.id.E6 ).performClick();
        assertTrue( screen.isFinishing() );
        assertArrayEquals( new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf( screen ).getNextStartedActivity().getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES ) );

        // Denying fine location under code 69 shows location_permission_denied and drops the
        // location condition, while the calendar condition stays.
        activity.onRequestPermissionsResult( 69, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED } );
        TestSupport.idleMain();
        assertEquals( activity.getString( R.string.location_permission_denied ),
                ( (TextView) ShadowDialog.getLatestDialog().findViewById( android.R.id.message ) ).getText().toString() );
        // Re-read so the assertions see what the result handler stored.
        profile = stored( profile );
        assertFalse( profile.hasLocationCondition() );
        assertTrue( profile.hasCalendarCondition() );
    }

    @Test
    public void permissionResultsDropOnlyConditionsWhosePermissionIsDenied() throws Exception
    {
        installed();
        Profile profile = TestSupport.newProfile( app, new LocationActivationCondition(), new CalendarActivationCondition() );
        MainActivity activity = TestSupport.startMain();

        activity.onRequestPermissionsResult( 69, new String[ 0 ], new int[ 0 ] ); // interrupted
        shadowOf( app ).grantPermissions( Manifest.permission.READ_CALENDAR ); // granted meanwhile
        // The result arrays hold only a placeholder. Calendar is granted by now, so nothing is
        // dropped: the handler goes by the current grant and not by the arrays.
        activity.onRequestPermissionsResult( 70, new String[] { "" }, new int[] { PackageManager.PERMISSION_DENIED } );
        assertTrue( stored( profile ).hasLocationCondition() );
        assertTrue( stored( profile ).hasCalendarCondition() );

        // Once calendar is denied, the same result drops only the calendar condition.
        shadowOf( app ).denyPermissions( Manifest.permission.READ_CALENDAR );
        activity.onRequestPermissionsResult( 70, new String[] { "" }, new int[] { PackageManager.PERMISSION_DENIED } );
        assertFalse( stored( profile ).hasCalendarCondition() );
        assertTrue( stored( profile ).hasLocationCondition() );
    }

    @Test
    public void locationExplanationAsksForAllTheTimeAndCancelDropsLocationAndWifi()
    {
        // Fine location is already granted, yet the explanation screen still opens showing z4.
        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        Profile profile = TestSupport.newProfile( app, new LocationActivationCondition(), new WifiActivationCondition(),
                new CalendarActivationCondition() );

        SensitivePermsRequestActivity screen = Robolectric.buildActivity( SensitivePermsRequestActivity.class ).setup().get();
        assertEquals( screen.getString( R.string.z4 ), ( (TextView) screen.findViewById( R.id.O6 ) ).getText().toString() );
        // Clicking H6 finishes the screen and removes location and wifi from the profile while
        // keeping calendar. The assertions read this in-memory profile.
        screen.findViewById( R.id.H6 ).performClick();

        assertTrue( screen.isFinishing() );
        assertFalse( profile.hasLocationCondition() );
        assertFalse( profile.hasWifiCondition() );
        assertTrue( profile.hasCalendarCondition() );
    }

    /** Job 2. Runs a profile check as its alarm does; the active profile afterwards. */
    private Profile check()
    {
        app.sendBroadcast( new Intent( app, ProfileChecker.class ) );
        TestSupport.idleMain();
        return ActiveProfileManager.getInstance( app ).getActiveProfile();
    }

    private String body( PrivacyPolicyActivity screen )
    {
        return ( (TextView) screen.findViewById( R.id.N5 ) ).getText().toString();
    }

    @Test
    public void consentScreenOpensPolicyDeclinesByLeavingAndAccepts() throws Exception
    {
        Profile profile = TestSupport.newProfile( app );
        app.getSharedPreferences( app.getString( R.string.s5 ), 0 ).edit() // the first notice was three days ago
                .putString( "PrivacyConsentManager.stopWorkingTimeIfNotConsented", "1" ).commit();
        // With that value stored, the start opens PrivacyPolicyActivity, read here as the next
        // started activity.
        Intent consent = shadowOf( TestSupport.startMain() ).getNextStartedActivity();
        assertEquals( PrivacyPolicyActivity.class.getName(), consent.getComponent().getClassName() );

        ActivityController<PrivacyPolicyActivity> declined = Robolectric.buildActivity( PrivacyPolicyActivity.class, consent ).setup();
        PrivacyPolicyActivity screen = declined.get();
        assertEquals( screen.getString( R.string.c4 ), body( screen ) );
        // N6 opens the privacy policy URL with ACTION_VIEW.
        screen.findViewById( R.id.N6 ).performClick();
        Intent policy = shadowOf( app ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, policy.getAction() );
        assertEquals( Uri.parse( PrivacyConsentManager.PRIVACY_POLICY_URL ), policy.getData() );
        // Leaving by back and destroying the screen without accepting counts as declining.
        screen.onBackPressed();
        declined.pause().stop().destroy();
        assertNull( check() ); // the notice's three days are over: the checks wait
        assertEquals( app.getString( R.string.Y3 ), privacyNotice() );

        screen = Robolectric.buildActivity( PrivacyPolicyActivity.class, consent ).setup().get();
        // M5 accepts: the screen finishes, the next check activates the profile, and the notice is
        // removed, so privacyNotice returns null.
        screen.findViewById( R.id.M5 ).performClick();
        assertTrue( screen.isFinishing() );
        assertEquals( profile, check() );
        assertNull( privacyNotice() );
    }

    @Test
    public void startFillsTheDrawerOnTheUiThread() throws Exception
    {
        TestSupport.newProfile( app );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class );
        List<Thread> changedOn = new ArrayList<>();
        synchronized( controller.get() ) // the start's drawer refresh (a synchronized method) waits for this block
        {
            // create runs inside the lock, so the observer is registered before the drawer refresh
            // can change the adapter.
            controller.create();
            NavigationView drawer = controller.get().findViewById( R.id.navigationView );
            ( (RecyclerView) drawer.getChildAt( 0 ) ).getAdapter().registerAdapterDataObserver( new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onChanged()
                {
                    changedOn.add( Thread.currentThread() );
                }
            } );
        }
        controller.start().postCreate( null ).resume().visible();
        // Lets the refresh get past the lock and finish.
        TestSupport.settle();
        assertFalse( changedOn.isEmpty() );
        // Every change arrived on the test thread, which Robolectric runs as the main thread.
        for( Thread thread : changedOn ) assertEquals( Thread.currentThread(), thread );
    }

    private String privacyNotice()
    {
        return TestSupport.notificationText( app, PrivacyConsentManager.PRIVACY_NOTIFICATION_ID );
    }

    @Test
    public void consentGivenBeforeThePolicyTookEffectIsAskedAgainAsChanged() throws Exception
    {
        // A stored consent time of 1000 stands for consent given before the policy took effect.
        app.getSharedPreferences( app.getString( R.string.s5 ), 0 ).edit()
                .putString( "PrivacyConsentManager.privacyConsentTime", "1000" ).commit();
        Profile profile = TestSupport.newProfile( app );

        Intent consent = shadowOf( TestSupport.startMain() ).getNextStartedActivity();
        // The consent screen opens with the d4 text instead of c4.
        assertEquals( app.getString( R.string.d4 ), body( Robolectric.buildActivity( PrivacyPolicyActivity.class, consent ).setup().get() ) );
        assertEquals( profile, check() ); // the checks go on for the notice's three days
        // The notice shows Z3.
        assertEquals( app.getString( R.string.Z3 ), privacyNotice() );
    }
}
