/*
 * Exercises the pause from the drawer. The tests start it from the Pause page, read its countdown
 * on Home, stop it, let it end by itself, and check the wait before a user without premium can
 * pause again. setUp grants DND access and privacy consent, since the pause must change the
 * ringer. passed rewrites a stored TimedSilence time and reloads it, which simulates elapsed time
 * without waiting. click settles the check each click starts before the test reads the ringer.
 */
package org.calvanix.autodonotdisturb.silence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.ui.PauseFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PauseTest
{
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        // The user gave consent and DND access, as the consent screen and the permission sweep ask.
        shadowOf( RuntimeEnvironment.getApplication().getSystemService( NotificationManager.class ) ).setNotificationPolicyAccessGranted( true );
        PrivacyConsentManager.getInstanceAndLoad( RuntimeEnvironment.getApplication() ).setPrivacyConsent( RuntimeEnvironment.getApplication(), true );
        activity = TestSupport.startMain();
    }

    /** Opens a drawer item as the user does and returns the page it shows. */
    private Fragment drawer( int id )
    {
        // Goes through onNavigationItemSelected with the real menu item, as a drawer tap does,
        // then idles so the fragment transaction commits before the page is read.
        activity.onNavigationItemSelected( ( (NavigationView) activity.findViewById( R.id.navigationView ) ).getMenu().findItem( id ) );
        TestSupport.idleMain();
        return activity.getSupportFragmentManager().findFragmentById( R.id.content_main );
    }

    /** Clicks, and lets the check it starts on its own thread settle. */
    private static void click( View view ) throws Exception
    {
        view.performClick();
        TestSupport.settle();
    }

    private String homeStatus()
    {
        // Opens Home again on every call, so the status text comes from a freshly shown page.
        return ( (TextView) drawer( R.id.home ).getView().findViewById( R.id.timed_silence_status ) ).getText().toString();
    }

    @Test
    public void pauseSilencesCountsDownOnHomeAndStops() throws Exception
    {
        AudioManager audio = activity.getSystemService( AudioManager.class );
        Fragment page = drawer( R.id.pauseDND );
        assertTrue( page instanceof PauseFragment );
        click( page.getView().findViewById( R.id.h8 ) );
        assertEquals( AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode() );
        // Seconds pass between starting the pause and reading the status, so both 30:00 and any
        // 29:ss are accepted. The status text doubles as the failure message.
        assertTrue( homeStatus(), homeStatus().matches( "Paused, 00:(29:[0-5]\\d|30:00) left" ) );

        activity.openTimedProfileSettingsFromHome( null );
        TestSupport.idleMain();
        // Clicking t8 on the page opened from Home is expected to end the pause and bring back the
        // normal ringer.
        click( activity.getSupportFragmentManager().findFragmentById( R.id.content_main ).getView().findViewById( R.id.t8 ) );
        assertEquals( AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode() );
        assertEquals( "Pause is off", homeStatus() );
    }

    /** Moves a stored time of the pause back by the given minutes, as if they had passed. */
    private void passed( String key, int minutes )
    {
        TimedSilence silence = TimedSilence.loadInstance( activity );
        // For start the stored start time is used. For lastToggle the toggle time is rebuilt as
        // now minus getTimeSinceToggle.
        long time = "start".equals( key ) ? silence.getStartTime() : System.currentTimeMillis() - silence.getTimeSinceToggle();
        activity.getSharedPreferences( activity.getString( R.string.x5 ), 0 ).edit()
                .putString( "DNDTimedSilence." + key, "" + ( time - minutes * 60000L ) ).commit();
        silence.reload();
    }

    @Test
    public void pauseEndsByItselfAndWithoutPremiumTheNextWaitsHalfAnHour() throws Exception
    {
        AudioManager audio = activity.getSystemService( AudioManager.class );
        View start = drawer( R.id.pauseDND ).getView().findViewById( R.id.h8 );
        click( start );
        // A start 31 minutes ago puts the 30-minute pause past its end, so the next check, fired
        // through the alarm's PendingIntent, ends it.
        passed( "start", 31 );
        shadowOf( activity.getSystemService( AlarmManager.class ) ).getNextScheduledAlarm().operation.send(); // the next check
        TestSupport.settle();
        assertFalse( TimedSilence.loadInstance( activity ).isActive() );
        assertEquals( AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode() );

        // The pause was just toggled off, so a new pause within 30 minutes is refused and a dialog
        // explains the wait.
        click( start );
        assertFalse( TimedSilence.loadInstance( activity ).isActive() );
        assertTrue( ( (TextView) ShadowDialog.getLatestDialog().findViewById( android.R.id.message ) ).getText().toString()
                .startsWith( "Without premium you can pause again in 30 minutes" ) );
        // Moving the last toggle 31 minutes back clears the wait, so the same view starts the
        // pause again.
        passed( "lastToggle", 31 );
        click( start );
        assertTrue( TimedSilence.loadInstance( activity ).isActive() );
    }
}
