/*
 * Robolectric tests of premium access through MainActivity. They cover the premium page, which
 * offers a trial and purchases without premium and shows tips with it, and a trial that starts
 * only once and shows its days left. They also cover a trial that ends after its length, limits
 * the profiles that run and cannot be won back by setting the clock back, and a purchase whose
 * signature does not verify. Trial state is written straight into the store's preferences by
 * storedTrial and reloaded with refresh, so each test can set the trial to any start and last-seen
 * time.
 */
package org.calvanix.autodonotdisturb.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.google.android.material.navigation.NavigationView;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.profiles.ProfilePriority;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.ui.RandomTipFragment;
import org.calvanix.autodonotdisturb.ui.TrialInfoFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest
{
    /**
     * A day in milliseconds: 86400000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        activity = TestSupport.startMain();
    }

    private Fragment premiumPage()
    {
        // Selects the premium item from the navigation drawer's menu as a tap would, then returns
        // whatever fragment now fills content_main.
        activity.onNavigationItemSelected( ( (NavigationView) activity.findViewById( R.id.navigationView ) ).getMenu().findItem( R.id.premium ) );
        TestSupport.idleMain();
        return activity.getSupportFragmentManager().findFragmentById( R.id.content_main );
    }

    private static String dialogText()
    {
        // The text of the latest dialog's standard message view.
        return ( (TextView) ShadowDialog.getLatestDialog().findViewById( android.R.id.message ) ).getText().toString();
    }

    @Test
    public void withoutPremiumThePageOffersTrialAndPurchasesAndWithItTips()
    {
        Fragment page = premiumPage();
        assertTrue( page instanceof TrialInfoFragment );
        // Both purchase buttons give the same toast here, because billing is not available in the
        // test.
        for( int button : new int[]{ R.id.lifetime_button, R.id.subscription_button } )
        {
            page.getView().findViewById( button ).performClick();
            assertEquals( "Purchases are not available right now", ShadowToast.getTextOfLatestToast() );
        }
        assertFalse( MainActivity.isPremiumUser( activity ) );

        // Premium is set directly, without going through a purchase.
        PremiumStatusManager.ensureInstance( activity ).setPremiumStatus( activity, true );
        TestSupport.idleMain(); // the change is broadcast: home is shown again
        assertTrue( premiumPage() instanceof RandomTipFragment );
    }

    @Test
    public void trialStartsOnceFromThePageAndShowsItsDaysLeft()
    {
        Fragment page = premiumPage();
        // Taps "start now" and then confirms in the dialog it opens.
        page.getView().findViewById( R.id.start_now_button ).performClick();
        ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( Dialog.BUTTON_POSITIVE ).performClick();
        TestSupport.idleMain();
        assertEquals( "Your premium trial has started.", dialogText() );
        assertTrue( MainActivity.isPremiumUser( activity ) );
        // Just after the start, the time left is more than six days, and the page below shows 6.
        assertTrue( ProfileStore.getInstance( activity ).getTrial( activity ).getTimeLeft() > 6 * DAY );
        page = premiumPage();
        assertTrue( page instanceof TrialInfoFragment );
        assertEquals( activity.getString( R.string.trial_days_left, 6 ),
                ( (TextView) page.getView().findViewById( R.id.trial_info_text ) ).getText().toString() );
        assertEquals( View.GONE, page.getView().findViewById( R.id.start_now_button ).getVisibility() );
    }

    /** Stores the trial as a run at another time would have left it, and has the store read it again. */
    private ProfileStore storedTrial( long start, long lastSeen )
    {
        ProfileStore store = ProfileStore.getInstance( activity );
        // The values are written as strings under the store's own keys, and commit() writes them
        // before the refresh reads them back.
        activity.getSharedPreferences( store.getPreferencesName( activity ), Context.MODE_PRIVATE ).edit()
                .putString( "ProfileStore.trialStart", "" + start ).putString( "ProfileStore.lastSeen", "" + lastSeen )
                .putString( "ProfileStore.trialActive", "true" ).commit();
        store.refresh( true, activity );
        TestSupport.idleMain(); // the end of the trial is broadcast: home is shown again
        return store;
    }

    @Test
    public void trialEndsAfterItsLengthRunsOnceAndSettingTheClockBackGivesNothing() throws Exception
    {
        long now = System.currentTimeMillis();
        // Four profiles: A and B have NORMAL priority (their names sort before "C"), while C and D
        // have HIGH.
        for( String name : new String[]{ "A", "B", "C", "D" } ) // made during the trial
            ProfileManager.loadInstance( activity ).saveProfile( new Profile( name, name, true,
                    name.compareTo( "C" ) < 0 ? ProfilePriority.NORMAL : ProfilePriority.HIGH,
                    new AudioProfile( RingerMode.VIBRATE, DndMode.DONT_CHANGE ), new AudioProfile( RingerMode.REVERT, DndMode.REVERT ) ), activity );
        // A start and last-seen time of 8 days ago.
        ProfileStore store = storedTrial( now - 8 * DAY, now - 8 * DAY ); // ended a day ago
        assertFalse( MainActivity.isPremiumUser( activity ) );
        assertEquals( 0, store.getTrial( activity ).getTimeLeft() );
        TestSupport.settle();
        // Only two of the four profiles stay enabled once the trial has ended.
        assertEquals( 2, ProfileManager.loadInstance( activity ).getEnabledProfiles().size() );
        TestSupport.checkMatches( activity, null );
        assertEquals( ProfilePriority.NORMAL, ActiveProfileManager.getInstance( activity ).getActiveProfile().getPriority() ); // C and D no longer run
        // The store refuses a second trial, and the callback reports that no trial started.
        store.requestTrialStart( activity, activity, started -> assertFalse( started ) );
        // Asking for premium again only brings a dialog saying the trial has already started.
        activity.tryPremium( null );
        assertEquals( activity.getString( R.string.trial_already_started ), dialogText() );
        assertTrue( premiumPage() instanceof TrialInfoFragment );

        // The trial started only a day ago, yet it was last seen a week in the future, so the
        // clock now reads earlier than that and no premium is given.
        storedTrial( now - DAY, now + 7 * DAY ); // the clock was at a later time, then set back
        assertFalse( MainActivity.isPremiumUser( activity ) );
        // Both the start and the last-seen time lie a day ahead, so the clock now reads before the
        // trial began, and again no premium is given.
        storedTrial( now + DAY, now + DAY ); // the clock set back to before the trial's start
        assertFalse( MainActivity.isPremiumUser( activity ) );
    }

    @Test
    public void anOwnedPurchaseWithoutAValidSignatureGivesNoPremium()
    {
        PremiumStatusManager manager = PremiumStatusManager.ensureInstance( activity );
        // Adds an owned premium purchase whose signature does not verify. Restoring the purchase
        // state must then leave premium unavailable.
        manager.getBillingProcessor( activity ).addOwnedPurchaseForTests( PremiumStatusManager.skuPremium, true,
                new PurchaseInfo( "{\"productId\":\"premium\",\"purchaseTime\":1,\"autoRenewing\":true}", "c2lnbmF0dXJl" ) );
        manager.restorePurchaseState( activity );
        assertFalse( manager.isAvailable() );
        assertFalse( MainActivity.isPremiumUser( activity ) );
    }
}
