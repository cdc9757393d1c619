/*
 * Drives MainActivity's export and import menu items through a simulated document picker that
 * always answers with a file in the app's files directory. The first test changes a profile and
 * the timed-silence duration between export and import and expects the exported values back. The
 * second starts the trial between export and import and expects an import of the older data not to
 * clear that trial.
 */
package org.calvanix.autodonotdisturb.dataserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.premium.PremiumStatusManager;
import org.calvanix.autodonotdisturb.premium.ProfileStore;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.silence.SilenceSetting;
import org.calvanix.autodonotdisturb.silence.TimedSilence;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest
{
    private MainActivity activity;
    private File file;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        activity = TestSupport.startMain();
        // A fixed file in the app's private files directory. Export writes it and import reads it
        // through a file URI.
        file = new File( activity.getFilesDir(), "export.dat" );
    }

    /** Picks the options-menu item and answers the document picker it opens with the file. */
    private void menu( int item )
    {
        // Clicking the item opens the picker as an activity for result. That request is answered
        // with RESULT_OK and the file's URI as its data, as a user choosing the file would.
        shadowOf( activity ).clickMenuItem( item );
        Intent picker = shadowOf( activity ).getNextStartedActivityForResult().intent;
        shadowOf( activity ).receiveResult( picker, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( file ) ) );
        TestSupport.idleMain();
    }

    @Test
    public void exportedDataComesBackOnImport() throws Exception
    {
        Profile profile = TestSupport.newProfile( activity );
        SilenceSetting pause = TimedSilence.loadInstance( activity ).getSetting();
        // 45 minutes, which is 2700000 ms.
        pause.setDurationMs( 45 * 60000L );
        TimedSilence.loadInstance( activity ).setSetting( pause );
        menu( R.id.exportSettings );

        // After the export, the profile is removed and the duration is set to 5 minutes, so the
        // values asserted below can only have come from the import.
        ProfileManager.loadInstance( activity ).removeProfile( activity, profile.getId() );
        pause.setDurationMs( 5 * 60000L );
        TimedSilence.loadInstance( activity ).setSetting( pause );
        menu( R.id.importSettings );

        assertEquals( "Test", ProfileManager.loadInstance( activity ).getProfile( profile.getId() ).getName() );
        assertEquals( 45 * 60000L, TimedSilence.loadInstance( activity ).getSetting().getDurationMs() );
    }

    /** Trial once only: data exported before the trial, imported after it started, gives no second trial. */
    @Test
    public void importDoesNotGiveTheTrialBack() throws Exception
    {
        menu( R.id.exportSettings );
        // The trial starts after the export, so the imported data dates from before the trial.
        ProfileStore.getInstance( activity ).requestTrialStart( activity, activity, started -> assertTrue( started ) );
        menu( R.id.importSettings );

        TestSupport.resetApp( activity ); // the app started again: everything read from storage
        assertTrue( ProfileStore.getInstance( activity ).hasStartedTrial( activity ) );
        assertTrue( MainActivity.isPremiumUser( activity ) );
        assertFalse( PremiumStatusManager.ensureInstance( activity ).isAvailable() ); // the trial is not stored as bought
    }
}
