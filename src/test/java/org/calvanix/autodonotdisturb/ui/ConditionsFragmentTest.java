/*
 * Drives a profile's condition screens: the picker that adds a condition, and the condition list
 * with its row menu, operator buttons, delete confirmation, group chips and premium limit.
 * openConditions stores a profile with the given top operator and conditions, then opens its list
 * through the profile screen. shown idles the looper and returns the page in content_main, row
 * returns a laid-out RecyclerView row, and menu taps a row's popup item by its title. Assertions
 * read the in-memory groups through children and, where saving matters, the profile ProfileManager
 * holds.
 */
package org.calvanix.autodonotdisturb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptors;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition.Operator;
import org.calvanix.autodonotdisturb.activationConditions.group.GroupActivationConditionImpl;
import org.calvanix.autodonotdisturb.activationConditions.individual.CarUIModeActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.DeviceChargingCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.NotActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.TimeActivationCondition;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.profiles.ProfilePriority;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 and 8: the condition picker and the condition list with its row menu, operators and delete. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsFragmentTest
{
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        activity = TestSupport.startMain();
    }

    /** A stored profile holding the given conditions, its condition list open as the profile screen's card opens it. */
    private Profile openConditions( Operator operator, ActivationCondition... conditions )
    {
        // The operator is set before any condition is added, and the profile is saved before its
        // screen opens.
        Profile p = new Profile( "p", "p", true, ProfilePriority.NORMAL,
                new AudioProfile( RingerMode.SILENT, DndMode.DONT_CHANGE ), new AudioProfile( RingerMode.REVERT, DndMode.REVERT ) );
        p.getGroupActivationCondition().setOperator( activity, operator );
        for( ActivationCondition c : conditions ) p.getGroupActivationCondition().addCondition( activity, c );
        ProfileManager.loadInstance( activity ).saveProfile( p, activity );
        activity.openProfileFragment( MainActivity.NO_SELECTION_ID, p );
        shown().getView().findViewById( R.id.edit_apps_card ).performClick();
        return p;
    }

    private Fragment shown()
    {
        // Idles first so pending fragment transactions commit; otherwise the page from before the
        // last click would be returned.
        TestSupport.idleMain();
        return activity.getSupportFragmentManager().findFragmentById( R.id.content_main );
    }

    private View row( int list, int position )
    {
        RecyclerView rows = shown().getView().findViewById( list );
        // A RecyclerView has view holders only for laid-out rows, so the row is scrolled into view
        // and the looper idled first. Without that, findViewHolderForAdapterPosition could return
        // null.
        rows.scrollToPosition( position );
        TestSupport.idleMain();
        return rows.findViewHolderForAdapterPosition( position ).itemView;
    }

    private List<ActivationCondition> children( ActivationCondition group )
    {
        // Throws ClassCastException for a condition that is not a group.
        return ( (GroupedActivationCondition) group ).getChildConditions();
    }

    private void menu( int position, int title )
    {
        row( R.id.conditions_list, position ).findViewById( R.id.condition_menu_button ).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Every item whose title matches is invoked by reflection, as a tap would invoke it. If
        // none matches, nothing happens.
        for( int i = 0; i < menu.size(); i++ )
            if( menu.getItem( i ).getTitle().toString().equals( activity.getString( title ) ) )
                ReflectionHelpers.callInstanceMethod( menu.getItem( i ), "invoke" );
        TestSupport.idleMain();
    }

    @Test
    public void eachKindIsAddedFromThePickerAndItsEditorOpens()
    {
        Profile p = openConditions( Operator.OR );
        ConditionDescriptor[] kinds = ConditionDescriptors.getAll( activity );
        // Each round adds one kind to an empty top group and empties it again afterwards, so the
        // added condition is always child 0.
        for( int i = 0; i < kinds.length; i++ )
        {
            shown().getView().findViewById( R.id.empty_hint_card ).performClick();
            assertEquals( ActivationConditionListFragment.class, shown().getClass() );
            // Row i of the picker adds the i-th descriptor from getAll, as the class check below
            // confirms.
            row( R.id.X4, i ).findViewById( R.id.Y4 ).performClick();
            ActivationCondition added = children( p.getGroupActivationCondition() ).get( 0 );
            assertEquals( kinds[i].createCondition( activity ).getClass(), added.getClass() );
            // The manager's profile hands back the very instance added, so the list edits the
            // stored profile and not a copy.
            assertSame( added, ProfileManager.loadInstance( activity ).getProfile( "p" ).getActivationCondition( added.getUniqueId() ) );
            Fragment editor = shown();
            if( added instanceof NotActivationCondition )
            {
                // a NOT asks at once for the condition it inverts; NOT itself is not offered again
                RecyclerView picker = editor.getView().findViewById( R.id.X4 );
                assertEquals( kinds.length - 1, picker.getAdapter().getItemCount() );
                // Row 7 of this shorter picker is expected to give DeviceChargingCondition, which
                // becomes the NOT's only child.
                row( R.id.X4, 7 ).findViewById( R.id.Y4 ).performClick();
                assertEquals( DeviceChargingCondition.class, ( (NotActivationCondition) added ).getChildConditions().get( 0 ).getClass() );
                editor = shown();
            }
            // groups, charging and car mode have no editor of their own: the list shows again
            assertSame( editor instanceof ConditionsFragment ? p.getGroupActivationCondition() : added,
                    ( (ActivationConditionFragment<?>) editor ).getActivationCondition() );
            // Steps back until a condition list with no children shows. On a list it removes the
            // added condition from the top group, and on any other page it presses back. This
            // leaves the empty hint card for the next round.
            while( !( shown() instanceof ConditionsFragment ) || children( ( (ConditionsFragment) shown() ).getActivationCondition() ).size() > 0 )
            {
                if( shown() instanceof ConditionsFragment ) p.getGroupActivationCondition().removeCondition( activity, added, p );
                else activity.onBackPressed();
            }
        }
    }

    @Test
    public void rowMenuMovesNegatesBypassesGroupsAndUngroups()
    {
        ActivationCondition a = new DeviceChargingCondition(), b = new CarUIModeActivationCondition(), c = new TimeActivationCondition();
        Profile p = openConditions( Operator.AND, a, b, c );
        GroupedActivationCondition top = p.getGroupActivationCondition();

        // Moving row 1 up turns a, b, c into b, a, c, and moving row 0 down then restores the
        // order.
        menu( 1, R.string.menu_move_up );
        assertEquals( List.of( b, a, c ), children( top ) );
        menu( 0, R.string.menu_move_down );
        assertEquals( List.of( a, b, c ), children( top ) );
        // Negating wraps a in a NotActivationCondition at the same place.
        menu( 0, R.string.menu_negate );
        assertEquals( List.of( a ), ( (NotActivationCondition) children( top ).get( 0 ) ).getChildConditions() );
        TestSupport.checkMatches( activity, p ); // reloads the stored profiles, as each check does
        // After the reload the stored profile still starts with the NOT, so the negation was saved
        // and not only shown.
        assertEquals( NotActivationCondition.class, children( ProfileManager.loadInstance( activity ).getProfile( "p" )
                .getGroupActivationCondition() ).get( 0 ).getClass() );
        // Negating the NOT row unwraps it and gives back the same instances.
        menu( 0, R.string.menu_negate );
        assertEquals( List.of( a, b, c ), children( top ) );

        // Bypassing row 2, which is c, is stored on the condition and shows the badge on its row.
        menu( 2, R.string.menu_bypass );
        assertTrue( ProfileManager.loadInstance( activity ).getProfile( "p" ).getActivationCondition( c.getUniqueId() ).isBypassed() );
        assertEquals( View.VISIBLE, row( R.id.conditions_list, 2 ).findViewById( R.id.condition_badge ).getVisibility() );

        // Selecting rows 0 and 1 and grouping from row 1 puts a and b into a new group placed
        // after c, so the top becomes c, (a, b).
        menu( 0, R.string.menu_select );
        menu( 1, R.string.menu_select );
        menu( 1, R.string.menu_group_selected );
        assertEquals( c, children( top ).get( 0 ) );
        assertEquals( List.of( a, b ), children( children( top ).get( 1 ) ) );
        // Moving the group up gives (a, b), c. Adding row 1, which is c, to the previous group
        // then leaves a single group of three at the top.
        menu( 1, R.string.menu_move_up );
        menu( 1, R.string.menu_add_to_previous_group );
        assertEquals( 3, children( children( top ).get( 0 ) ).size() );
        assertEquals( 1, children( top ).size() );
        // Ungrouping that only row returns a, b, c to the top group in their order.
        menu( 0, R.string.menu_ungroup );
        assertEquals( List.of( a, b, c ), children( top ) );
        assertEquals( 3, p.getSingleConditionCount() );
    }

    @Test
    public void otherOperatorSplitsTheGroupAndDeleteAsksFirst()
    {
        ActivationCondition a = new DeviceChargingCondition(), b = new CarUIModeActivationCondition(), c = new TimeActivationCondition();
        Profile p = openConditions( Operator.AND, a, b, c );
        GroupedActivationCondition top = p.getGroupActivationCondition();

        // Tapping the operator the group already uses changes nothing.
        row( R.id.conditions_list, 0 ).findViewById( R.id.and_button ).performClick();
        assertEquals( List.of( a, b, c ), children( top ) );
        row( R.id.conditions_list, 0 ).findViewById( R.id.or_button ).performClick();
        // a AND b AND c, OR tapped after a: a OR (b AND c)
        assertEquals( Operator.OR, top.getOperator() );
        assertEquals( a, children( top ).get( 0 ) );
        // b and c keep AND in a group of their own, which becomes the second child of the OR.
        GroupedActivationCondition rest = (GroupedActivationCondition) children( top ).get( 1 );
        assertEquals( Operator.AND, rest.getOperator() );
        assertEquals( List.of( b, c ), children( rest ) );

        // the part split off is a group of its own: a NOT chosen in it, then its condition, reach the profile
        RecyclerView chips = row( R.id.conditions_list, 1 ).findViewById( R.id.sub_condition_list );
        chips.getChildAt( 0 ).findViewById( R.id.sub_condition_card ).performClick();
        assertSame( rest, ( (ConditionsFragment) shown() ).getActivationCondition() );
        // In rest's list, which holds b and c, tapping the group's own operator on the last row
        // opens the picker to append. Picker row 1 is expected to be a NOT, and row 7 picks the
        // condition it inverts.
        row( R.id.conditions_list, 1 ).findViewById( R.id.and_button ).performClick();
        row( R.id.X4, 1 ).findViewById( R.id.Y4 ).performClick();
        row( R.id.X4, 7 ).findViewById( R.id.Y4 ).performClick();
        ActivationCondition inverted = ( (NotActivationCondition) children( rest ).get( 2 ) ).getChildConditions().get( 0 );
        // The stored profile finds the inverted condition by id, although it sits two levels down,
        // under rest and the NOT.
        assertSame( inverted, ProfileManager.loadInstance( activity ).getProfile( "p" ).getActivationCondition( inverted.getUniqueId() ) );
        // Removing the NOT leaves rest as b, c again before going back to the top list.
        rest.removeCondition( activity, children( rest ).get( 2 ), p );
        activity.onBackPressed();

        // The negative answer keeps a. The positive answer below removes it, leaving only rest.
        delete( 0, DialogInterface.BUTTON_NEGATIVE );
        assertEquals( 2, children( top ).size() );
        delete( 0, DialogInterface.BUTTON_POSITIVE );
        assertEquals( List.of( rest ), children( top ) );
        Profile stored = ProfileManager.loadInstance( activity ).getProfile( "p" );
        // The count is 2: b and c inside rest are counted, but not the rest group that holds them.
        assertEquals( 2, stored.getSingleConditionCount() );
        assertEquals( View.GONE, shown().getView().findViewById( R.id.empty_hint_card ).getVisibility() );
    }

    @Test
    public void aDragAcrossAGroupsChipsSelectsNothing()
    {
        GroupedActivationCondition group = new GroupActivationConditionImpl( Operator.OR );
        group.addCondition( activity, new DeviceChargingCondition() );
        group.addCondition( activity, new CarUIModeActivationCondition() );
        openConditions( Operator.AND, new TimeActivationCondition(), group );
        View chips = row( R.id.conditions_list, 1 ).findViewById( R.id.sub_condition_list );
        // beside the chips, held for a second and moved 140 px; the framework recycles each event after its dispatch
        MotionEvent down = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0 );
        chips.dispatchTouchEvent( down );
        down.recycle();
        MotionEvent up = MotionEvent.obtain( 0, 1000, MotionEvent.ACTION_UP, 10, 10, 0 ); 
        chips.dispatchTouchEvent( up );
        up.recycle();
        TestSupport.idleMain();
        RecyclerView rows = shown().getView().findViewById( R.id.conditions_list );
        assertFalse( ( (ConditionsFragment.ConditionAdapter) rows.getAdapter() ).hasSelection() );
    }

    private void delete( int position, int answer )
    {
        // Idles once so the confirmation dialog shows before its button is read, and again so the
        // answer takes effect before the test checks the group.
        row( R.id.conditions_list, position ).findViewById( R.id.condition_delete_button ).performClick();
        TestSupport.idleMain();
        ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( answer ).performClick();
        TestSupport.idleMain();
    }

    @Test
    public void aFreeUserWithFourConditionsGetsThePremiumDialogInsteadOfThePicker()
    {
        openConditions( Operator.OR, new DeviceChargingCondition(), new CarUIModeActivationCondition(),
                new TimeActivationCondition(), new DeviceChargingCondition() );
        // Tapping OR, the top group's own operator, on the last row would open the picker. With
        // four conditions the premium dialog shows instead, and the list stays.
        row( R.id.conditions_list, 3 ).findViewById( R.id.or_button ).performClick();
        assertEquals( activity.getString( R.string.premium_required_message ), ( (android.widget.TextView)
                ShadowDialog.getLatestDialog().findViewById( android.R.id.message ) ).getText().toString() );
        assertEquals( ConditionsFragment.class, shown().getClass() );
    }
}
