/*
 * Drives MainActivity to check the banner shown to a user without premium, and the rating prompt
 * on Home. The banner test accepts the trial dialog and expects the banner gone. The rating test
 * backdates the first-install time that RatePromptManager reads and makes a store app resolve the
 * market link. It then expects the prompt exactly once, with accept opening the store.
 */
package org.calvanix.autodonotdisturb.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndRatingTest
{
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        activity = TestSupport.startMain();
    }

    @Test
    public void withoutPremiumTheBannerShowsNoAdAndGoesWhenTheTrialRuns()
    {
        View banner = activity.findViewById( R.id.bannerView );
        assertEquals( View.VISIBLE, banner.getVisibility() );

        // The dialog's positive button starts the trial, and idling the main looper lets the
        // banner update run.
        activity.tryPremium( null );
        ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( Dialog.BUTTON_POSITIVE ).performClick();
        TestSupport.idleMain();
        assertEquals( View.GONE, banner.getVisibility() );
    }

    private AlertDialog homeRatingPrompt()
    {
        // Counting the dialogs shown beforehand limits the search to this visit, so a prompt from
        // an earlier visit is not found again.
        int before = ShadowDialog.getShownDialogs().size();
        activity.showHomeFragment();
        TestSupport.idleMain();
        for( Dialog d : ShadowDialog.getShownDialogs().subList( before, ShadowDialog.getShownDialogs().size() ) )
            if( activity.getString( R.string.d3 ).equals( ( (TextView) d.findViewById( android.R.id.message ) ).getText().toString() ) )
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void homeAsksForARatingOnceWhenTheAppWasFirstRunAnHourAgo()
    {
        // On a fresh start the first-install time is recent, so no prompt shows.
        assertNull( homeRatingPrompt() );

        RatePromptManager rating = RatePromptManager.loadInstance( activity );
        // The time is stored as a string of milliseconds: 61 minutes back is 3,660,000 ms, just
        // past an hour.
        activity.getSharedPreferences( rating.getPreferencesName( activity ), 0 ).edit()
                .putString( "DNDRatingManager.firstInstallTime", "" + ( System.currentTimeMillis() - 61 * 60000L ) ).commit();
        rating.reload();
        Intent market = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + activity.getPackageName() ) );
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( market, store );
        while( shadowOf( activity ).getNextStartedActivity() != null ) ;

        homeRatingPrompt().getButton( Dialog.BUTTON_POSITIVE ).performClick();
        TestSupport.idleMain();
        assertEquals( market.getData(), shadowOf( activity ).getNextStartedActivity().getData() );
        // A second visit to Home finds no prompt.
        assertNull( homeRatingPrompt() );
    }
}
