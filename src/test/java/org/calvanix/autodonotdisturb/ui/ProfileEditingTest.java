/*
 * Robolectric tests drive MainActivity's profile screens by clicking views, then check the outcome
 * in ProfileManager, ActiveProfileManager, the drawer menu and the posted notification. Every test
 * starts from TestSupport.resetApp and a freshly started activity, so no stored profile carries
 * over from one test to the next. Profiles are either made through the editor (clickNewProfile) or
 * written directly with saved, and are then opened from the home list with openFromHome. Every
 * lookup of the shown screen first drains the main looper, so pending fragment changes and
 * listeners have run. Dialogs are reached as ShadowDialog's latest dialog, so the order of clicks
 * and idles matters.
 */
package org.calvanix.autodonotdisturb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profile.VolumeAction;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.profiles.ProfilePriority;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4, 5 and 6: create, edit, enable/disable, delete a profile; its enter and leave settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditingTest
{
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // The reset comes before the start, so the started activity reads only the reset state.
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        activity = TestSupport.startMain();
    }

    /**
     * Depth-first search from v for the first TextView, including subclasses such as Button,
     * Switch and EditText, whose text equals text exactly. It returns null when nothing matches,
     * and callers use that both to find a label to click and to assert that something is absent.
     */
    private View find( View v, String text )
    {
        if( v instanceof TextView && text.contentEquals( ( (TextView) v ).getText() ) ) return v;
        // The instanceof test in the loop condition ends the loop at once for a leaf view, so a
        // view that is not a group is never cast.
        for( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup) v ).getChildCount(); i++ )
        {
            View found = find( ( (ViewGroup) v ).getChildAt( i ), text );
            if( found != null ) return found;
        }
        return null;
    }

    /**
     * Idles first so that a pending fragment replace has happened, then searches the fragment now
     * in R.id.content_main. It throws NullPointerException when that container holds no fragment
     * or no view, and it returns null when the fragment lacks id.
     */
    private View shown( int id )
    {
        TestSupport.idleMain();
        Fragment f = activity.getSupportFragmentManager().findFragmentById( R.id.content_main );
        return f.getView().findViewById( id );
    }

    private void clickNewProfile()
    {
        // Searches the whole window for the new_profile label and clicks it; find gives null when
        // the label is not shown, so this throws.
        find( activity.getWindow().getDecorView(), activity.getString( R.string.new_profile ) ).performClick();
    }

    private Profile stored( String id )
    {
        // Looks the profile up by id each time rather than keeping an object, so the delete test
        // can rely on getting null once the profile is gone.
        return ProfileManager.loadInstance( activity ).getProfile( id );
    }

    private void select( Spinner spinner, int position )
    {
        // Spinner selection listeners are not called inside setSelection, so the looper is idled
        // before callers read what the listener saved.
        spinner.setSelection( position );
        TestSupport.idleMain();
    }

    /**
     * button is one of the DialogInterface.BUTTON_ constants, and the latest dialog must be an
     * AlertDialog. The first idle lets the dialog finish showing, because getButton gives null
     * before that; the second idle lets the click handler run.
     */
    private void confirm( int button )
    {
        TestSupport.idleMain();
        ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( button ).performClick();
        TestSupport.idleMain();
    }

    private Profile saved( String id, boolean enabled )
    {
        // Written directly, bypassing the editor: the name equals the id and the priority is
        // normal. On entry the ringer is set to vibrate and Do Not Disturb is left alone; on
        // leaving, both are reverted.
        Profile p = new Profile( id, id, enabled, ProfilePriority.NORMAL,
                new AudioProfile( RingerMode.VIBRATE, DndMode.DONT_CHANGE ), new AudioProfile( RingerMode.REVERT, DndMode.REVERT ) );
        ProfileManager.loadInstance( activity ).saveProfile( p, activity );
        return p;
    }

    /**
     * Goes home and waits for the list to refresh, then visits each item in turn and clicks the
     * card of the first one whose text is name. If no card matches, it returns without clicking,
     * and the next shown call then finds the home list instead of the editor.
     */
    private void openFromHome( String name ) throws Exception
    {
        activity.showHomeFragment();
        TestSupport.settle(); // the list's own check runs and refreshes it
        RecyclerView list = (RecyclerView) shown( R.id.profile_list );
        for( int i = 0; i < list.getAdapter().getItemCount(); i++ )
        {
            // A RecyclerView binds only the items near its visible window, so
            // findViewHolderForAdapterPosition gives null for a position that has not been
            // scrolled to and laid out.
            list.scrollToPosition( i );
            TestSupport.idleMain();
            View card = list.findViewHolderForAdapterPosition( i ).itemView;
            if( find( card, name ) == null ) continue;
            card.findViewById( R.id.profile_card ).performClick();
            TestSupport.idleMain();
            return;
        }
    }

    @Test
    public void newProfileWithNameAndPriorityIsListedAndTheFourthNeedsPremium()
    {
        // A new profile is stored at once, with no save step: setting its name and picking a
        // priority are enough for it to be stored, listed and named in the drawer.
        clickNewProfile();
        ( (EditText) shown( R.id.profile_name_text ) ).setText( "Work" );
        // Spinner positions are taken as enum ordinals, so this selects High only while the
        // spinner lists priorities in declaration order.
        select( (Spinner) shown( R.id.priority_spinner ), ProfilePriority.HIGH.ordinal() );

        Profile p = ProfileManager.loadInstance( activity ).getProfiles().get( 0 );
        assertEquals( "Work", p.getName() );
        assertEquals( ProfilePriority.HIGH, p.getPriority() );
        assertTrue( p.isRunnable() );
        Menu drawer = ( (NavigationView) activity.findViewById( R.id.navigationView ) ).getMenu();
        // Index 1, not 0: profile entries follow at least one fixed drawer entry.
        assertEquals( "Work", drawer.getItem( 1 ).getTitle().toString() );
        activity.onBackPressed();
        // Back returns to home, and shown idles so the list exists before it is searched.
        shown( R.id.profile_list );
        assertNotNull( find( activity.findViewById( R.id.profile_list ), "Work" ) );

        // Two more unnamed profiles bring the count to three. The fourth click must then open the
        // limit dialog instead of creating a profile, which leaves the count at three and the home
        // list on screen.
        clickNewProfile();
        activity.onBackPressed();
        clickNewProfile();
        activity.onBackPressed();
        TestSupport.idleMain();
        assertEquals( 3, ProfileManager.loadInstance( activity ).getProfiles().size() );
        clickNewProfile();
        TestSupport.idleMain();
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue( premium.isShowing() );
        assertEquals( activity.getString( R.string.profile_limit_reached, activity.getMonthlyPrice() ),
                ( (TextView) premium.findViewById( android.R.id.message ) ).getText().toString() );
        assertEquals( 3, ProfileManager.loadInstance( activity ).getProfiles().size() );
        assertNotNull( shown( R.id.profile_list ) );
    }

    @Test
    public void profileIsRenamedSwitchedOffAndOnAndDeleted() throws Exception
    {
        Profile a = saved( "a", true );
        TestSupport.settle();
        assertTrue( TestSupport.checkMatches( activity, a ) ); // no conditions: active at the first check
        openFromHome( "a" );
        ( (EditText) shown( R.id.profile_name_text ) ).setText( "Home office" );
        // settle lets the rename reach the notification, whose expected text is v2 formatted with
        // the new name.
        TestSupport.settle();
        assertEquals( activity.getString( R.string.v2, "Home office" ),
                TestSupport.notificationText( activity, DndNotifications.NOTIFICATION_ID ) );
        Switch enabled = (Switch) shown( R.id.profile_active_switch );
        // The click switches the profile off and stores that at once, and the drawer keeps the new
        // name.
        enabled.performClick();
        TestSupport.settle();
        assertEquals( "Home office", stored( "a" ).getName() );
        assertFalse( stored( "a" ).isRunnable() );
        assertFalse( TestSupport.checkMatches( activity, a ) ); // the next check ends it
        assertNull( ActiveProfileManager.getInstance( activity ).getActiveProfile() );
        Menu drawer = ( (NavigationView) activity.findViewById( R.id.navigationView ) ).getMenu();
        assertEquals( "Home office", drawer.getItem( 1 ).getTitle().toString() );
        // No settle is needed here: the stored flag changes during the click itself.
        enabled.performClick();
        assertTrue( stored( "a" ).isRunnable() );

        shown( R.id.delete_button ).performClick();
        // The negative button keeps the profile. Only the positive one deletes it and returns to
        // the home list.
        confirm( DialogInterface.BUTTON_NEGATIVE );
        assertNotNull( stored( "a" ) );
        shown( R.id.delete_button ).performClick();
        confirm( DialogInterface.BUTTON_POSITIVE );
        assertNull( stored( "a" ) );
        assertNotNull( shown( R.id.profile_list ) );
        assertNull( find( activity.findViewById( R.id.profile_list ), "Home office" ) );
        // With the only profile deleted, the drawer is left with five entries, none of them a
        // profile.
        assertEquals( 5, drawer.size() );
    }

    @Test
    public void freeUserCannotSwitchOnAThirdProfile() throws Exception
    {
        // Two enabled profiles fill the free limit. The third stays off, its editor shows
        // profile_limit_text, and clicking its switch only opens the limit dialog, leaving both
        // the stored flag and the switch off.
        saved( "a", true );
        saved( "b", true );
        saved( "c", false );
        openFromHome( "c" );
        assertEquals( View.VISIBLE, shown( R.id.profile_limit_text ).getVisibility() );
        shown( R.id.profile_active_switch ).performClick();
        TestSupport.idleMain();
        assertEquals( activity.getString( R.string.profile_limit_message, activity.getMonthlyPrice() ),
                ( (TextView) ShadowDialog.getLatestDialog().findViewById( android.R.id.message ) ).getText().toString() );
        assertFalse( stored( "c" ).isRunnable() );
        assertFalse( ( (Switch) shown( R.id.profile_active_switch ) ).isChecked() );
    }

    @Test
    public void aFreeUsersThirdEnabledProfileIsSwitchedOffWhenAProfileIsSaved() throws Exception
    {
        // c is saved and made active first; a and b are then saved enabled, which gives a free
        // user three enabled profiles.
        Profile c = saved( "c", true );
        TestSupport.settle();
        assertTrue( TestSupport.checkMatches( activity, c ) );
        saved( "a", true );
        saved( "b", true ); // as a trial that ended leaves them
        openFromHome( "a" );
        ( (EditText) shown( R.id.profile_name_text ) ).setText( "a2" );
        // The rename alone saves a, and that save switches c off while b stays on, with no settle
        // before the stored flags are read.
        assertTrue( stored( "b" ).isRunnable() );
        assertFalse( stored( "c" ).isRunnable() );
        assertFalse( TestSupport.checkMatches( activity, c ) ); // the active one, ended by the next check
    }

    private RecyclerView streamRows( int streamIndex )
    {
        // Scrolls so the row at streamIndex is bound; the adapter position is used as the row
        // index.
        RecyclerView rows = (RecyclerView) shown( R.id.h2 );
        rows.scrollToPosition( streamIndex );
        TestSupport.idleMain();
        return rows;
    }

    private View streamRow( int streamIndex )
    {
        // Throws NullPointerException when that position still has no bound view holder after
        // scrolling.
        return streamRows( streamIndex ).findViewHolderForAdapterPosition( streamIndex ).itemView;
    }

    @Test
    public void enterAndLeaveSettingsAreSavedIntoTheProfile() throws Exception
    {
        saved( "a", true );
        openFromHome( "a" );
        // auto_enable_card opens the settings stored as getOnActiveSetting; auto_disable_card
        // later opens those stored as getOnInactiveSetting.
        shown( R.id.auto_enable_card ).performClick();
        select( (Spinner) shown( R.id.r2 ), DndMode.ALARMS.ordinal() );
        select( (Spinner) shown( R.id.S2 ), RingerMode.SILENT.ordinal() );
        // Position 3 is taken as the music row, because the assertions below read STREAM_MUSIC.
        // This holds only while the rows put that stream at position 3.
        int music = 3;
        select( (Spinner) streamRow( music ).findViewById( R.id.F0 ), VolumeAction.SET_VOLUME.ordinal() );
        // The row is fetched again after the selection, because choosing SET_VOLUME must make its
        // SeekBar visible.
        SeekBar volume = streamRow( music ).findViewById( R.id.I0 );
        assertEquals( View.VISIBLE, volume.getVisibility() );
        // The listener is called directly with fromUser true, as a drag would report it, and the
        // assertions then expect the volume index 7 to be saved unchanged.
        org.robolectric.Shadows.shadowOf( volume ).getOnSeekBarChangeListener().onProgressChanged( volume, 7, true );

        AudioProfile onEnter = stored( "a" ).getOnActiveSetting();
        assertEquals( DndMode.ALARMS, onEnter.getDndMode() );
        assertEquals( RingerMode.SILENT, onEnter.getRingerMode() );
        assertEquals( VolumeAction.SET_VOLUME, onEnter.getChannelByStream( AudioManager.STREAM_MUSIC ).getMode() );
        assertEquals( 7, onEnter.getChannelByStream( AudioManager.STREAM_MUSIC ).getVolumeIndex() );

        activity.onBackPressed();
        // Back from the enter settings returns to the editor, whose summary must name the chosen
        // Do Not Disturb mode.
        assertTrue( ( (TextView) shown( R.id.auto_enable_text ) ).getText().toString()
                .contains( activity.getString( DndMode.ALARMS.getNameResID() ) ) );
        shown( R.id.auto_disable_card ).performClick();
        // Changing the ringer mode used on leaving keeps that setting's Do Not Disturb at REVERT
        // and leaves the enter setting as it was.
        select( (Spinner) shown( R.id.S2 ), RingerMode.NORMAL.ordinal() );
        assertEquals( RingerMode.NORMAL, stored( "a" ).getOnInactiveSetting().getRingerMode() );
        assertEquals( DndMode.REVERT, stored( "a" ).getOnInactiveSetting().getDndMode() );
        assertEquals( RingerMode.SILENT, stored( "a" ).getOnActiveSetting().getRingerMode() );
    }
}
