/*
 * Tests the settings page and the log viewer it opens. setUp writes two log messages, one brief
 * and one for the detailed log, then moves MainActivity to Settings. pick calls a ListPreference's
 * change listener and stores the value only if the listener accepts it. settings() looks the
 * fragment up again on each call, because a language change recreates the activity. openLog takes
 * the positive button of any dialog that shows, so the detailed log appears only when that dialog
 * is offered.
 */
package org.calvanix.autodonotdisturb.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings (job 20) and the application log opened from them (job 22). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    /**
     * Restored after each test, because picking a language can move the default Locale, which is
     * shared by every later test in the JVM.
     */
    private final Locale before = Locale.getDefault();
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetApp( app );
        // The message logged with false shows in the brief log. The one logged with true shows
        // only in the detailed log and in the export.
        RollingLog.loadInstance( app ).logMessage( "Profile Work active", false );
        RollingLog.loadInstance( app ).logMessage( "Geofence refreshed", true );
        main = Robolectric.buildActivity( MainActivity.class ).setup();
        TestSupport.settle();
        ShadowDialog.getLatestDialog().dismiss(); // the trial offer on Home
        main.get().openSettingsFragment();
        TestSupport.idleMain(); // the first visit stores the language default, and the activity restarts
    }

    @After
    public void restoreLocale()
    {
        Locale.setDefault( before );
    }

    private SettingsFragment settings()
    {
        return (SettingsFragment) main.get().getSupportFragmentManager().findFragmentById( R.id.content_main );
    }

    /** What the list dialog does with the picked entry. */
    private void pick( String key, String value )
    {
        ListPreference preference = settings().findPreference( key );
        if( preference.callChangeListener( value ) ) preference.setValue( value );
    }

    @Test
    public void settingsChangeNotificationIntervalsLanguageAndOpenPolicy()
    {
        // Starts DNDService from the intent the app already sent, so the status notification
        // exists before the style settings change.
        Robolectric.buildService( DNDService.class, shadowOf( app ).getNextStartedService() ).create().startCommand( 0, 1 );
        pick( "settings_notificationStyle", "COLORED" );
        settings().findPreference( "settings_toastInsteadOfNotification" ).performClick();
        TestSupport.idleMain();
        NotificationManager notifications = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
        Notification status = shadowOf( notifications ).getNotification( DNDService.NOTIFICATION_ID );
        assertTrue( status.extras.getBoolean( Notification.EXTRA_COLORIZED ) );
        assertEquals( DndNotifications.SILENT_CHANNEL_ID, status.getChannelId() );

        pick( "settings_bgtaskintervals", "300000" );
        // The list value is a string of milliseconds: 300000 is five minutes, and getCheckInterval
        // returns it as a number.
        assertEquals( 300000, ProfileChecker.getCheckInterval( app ) );

        settings().findPreference( "settings_privacypolicy" ).performClick();
        assertEquals( Uri.parse( PrivacyConsentManager.PRIVACY_POLICY_URL ), shadowOf( app ).getNextStartedActivity().getData() );

        // Kept because, once the language change has run, main.get() returns the recreated
        // activity.
        MainActivity shown = main.get();
        pick( "appLanguage", "nl" );
        TestSupport.idleMain();
        assertTrue( shown.isDestroyed() );
        assertEquals( "nl", main.get().getResources().getConfiguration().locale.getLanguage() );
        assertNotNull( settings() );
    }

    /** Clicks "Application log", and "Detailed Log" if asked; the log text shown. */
    private String openLog()
    {
        settings().findPreference( "settings_viewlog" ).performClick();
        TestSupport.idleMain();
        // Without developer options no dialog shows and the brief log opens. With them, the
        // positive button picks the detailed log.
        if( ShadowDialog.getLatestDialog().isShowing() )
        {
            ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
            TestSupport.idleMain();
        }
        return ( (TextView) main.get().findViewById( R.id.log_text ) ).getText().toString();
    }

    @Test
    public void logShowsBriefAndExportsToTheChosenFile() throws Exception
    {
        String text = openLog();
        assertTrue( text.contains( "Profile Work active" ) );
        assertFalse( text.contains( "Geofence refreshed" ) );

        main.get().findViewById( R.id.export_log_button ).performClick();
        // Export starts a chooser for result, whose wrapped EXTRA_INTENT asks for
        // ACTION_CREATE_DOCUMENT.
        Intent chooser = shadowOf( main.get() ).getNextStartedActivityForResult().intent;
        assertEquals( Intent.ACTION_CREATE_DOCUMENT, ( (Intent) chooser.getParcelableExtra( Intent.EXTRA_INTENT ) ).getAction() );
        Uri file = Uri.parse( "content://documents/log.txt" );
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering the stream makes writes to this content Uri land in memory, where the test
        // can read them.
        shadowOf( app.getContentResolver() ).registerOutputStream( file, written );
        shadowOf( main.get() ).receiveResult( chooser, Activity.RESULT_OK, new Intent().setData( file ) );
        // The export holds both messages, including the detailed one, even though the view showed
        // only the brief log.
        assertTrue( written.toString( "UTF-8" ).contains( "Profile Work active" ) );
        assertTrue( written.toString( "UTF-8" ).contains( "Geofence refreshed" ) );
    }

    @Test
    public void developerOptionsOfferTheDetailedLog()
    {
        // Turns on development settings so that openLog meets the detailed-log dialog.
        Settings.Secure.putInt( app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1 );
        assertTrue( openLog().contains( "Geofence refreshed" ) );
    }
}
