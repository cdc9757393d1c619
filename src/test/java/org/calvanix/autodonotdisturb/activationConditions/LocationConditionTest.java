/*
 * Checks the location condition: choosing a place by address search in the place picker, and
 * matching the device's last saved position against the place's radius. It also checks that the
 * picker and the editor cope with being left, restored or recreated while work is still pending.
 * The Places shadow replaces Geocoder's name lookup for every test in the class, so searches never
 * reach a real geocoder. A position check needs a check, a settle and then a second check, because
 * the first one only sets off the fence re-check.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationCondition;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.util2.CircleOverlap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationConditionTest.Places.class)
public class LocationConditionTest
{
    /** The geocoder finds one place for any text but "Nowhere": 1 Main Street at 52.0 N, 4.0 E. */
    @Implements(Geocoder.class)
    public static class Places
    {
        /**
         * The text is read only to spot "Nowhere" and max is ignored; any other text gets the same
         * single address.
         */
        @Implementation
        protected List<Address> getFromLocationName( String name, int max )
        {
            if( name.equals( "Nowhere" ) ) return Collections.emptyList();
            Address address = new Address( Locale.US );
            address.setAddressLine( 0, "1 Main Street" );
            address.setLatitude( 52.0 );
            address.setLongitude( 4.0 );
            return Collections.singletonList( address );
        }
    }

    /**
     * The snapshot's longitude is always 4.0, so only the latitude moves the device along the
     * meridian through the place.
     */
    private static boolean deviceAt( MainActivity activity, Profile profile, double latitude ) throws Exception
    {
        ProfileChecker.saveLastLocation( activity, new LocationSnapshot( "gps", 4.0, latitude ) );
        TestSupport.checkMatches( activity, profile ); // the fence's enter or exit event runs a re-check
        TestSupport.settle();
        // Its result, unlike the first check's, reflects the position after the re-check has run.
        return TestSupport.checkMatches( activity, profile );
    }

    @Test
    public void placeFromAddressSearchMatchesInsideItsRadius() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        // Created and started so the service runs throughout the test; destroyed at the end.
        ServiceController<DNDService> service = Robolectric.buildService( DNDService.class ).create().startCommand( 0, 1 );
        MainActivity activity = TestSupport.startMain();
        LocationActivationCondition condition = new LocationActivationCondition();
        Profile profile = TestSupport.newProfile( activity, condition );

        condition.promptUser( profile, activity, 0 );
        TestSupport.idleMain();
        activity.findViewById( R.id.change_location_button ).performClick();
        TestSupport.idleMain();
        EditText search = activity.findViewById( R.id.search_field );
        search.setText( "1 Main Street" );
        // Enter starts the address lookup that the Places shadow answers.
        search.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER ) );
        TestSupport.idleMain();
        // Confirms the found place and returns to the condition's editor.
        activity.findViewById( R.id.done_button ).performClick();
        TestSupport.idleMain();
        ( (EditText) activity.findViewById( R.id.radius_edit_text ) ).setText( "200" );
        ( (EditText) activity.findViewById( R.id.nickname_edit_text ) ).setText( "Office" );
        // back from the picker the screen was created and resumed: its radius field has one watcher
        assertEquals( 1, ( (List<?>) ReflectionHelpers.getField( activity.findViewById( R.id.radius_edit_text ), "mListeners" ) ).size() );

        // Once a nickname is set, the summary shows it instead of the address.
        assertEquals( "Office", condition.getSummary( activity ) );
        // A thousandth of a degree of latitude is about 111 m, so 0.001 lies inside the 200 m
        // radius and 0.003 lies outside.
        assertTrue( deviceAt( activity, profile, 52.001 ) );   // 111 m from the place
        assertFalse( deviceAt( activity, profile, 52.003 ) );  // 334 m
        service.destroy();
    }

    /** Opens the editor of a new location condition and from it the place picker. */
    private static void openPicker( MainActivity activity )
    {
        LocationActivationCondition condition = new LocationActivationCondition();
        condition.promptUser( TestSupport.newProfile( activity, condition ), activity, 0 );
        TestSupport.idleMain();
        activity.findViewById( R.id.change_location_button ).performClick();
        TestSupport.idleMain();
    }

    @Test
    public void addressFoundNowhereAfterThePickerWasLeftEndsQuietly() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        MainActivity activity = TestSupport.startMain();
        openPicker( activity );
        List<Runnable> queued = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the lookup can be made to finish after
        // the picker is gone.
        ShadowPausedAsyncTask.overrideExecutor( queued::add );
        EditText search = activity.findViewById( R.id.search_field );
        search.setText( "Nowhere" );
        search.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER ) );
        activity.getSupportFragmentManager().popBackStackImmediate(); // left while the lookup runs
        // The lookup completes only now, after the picker has left the back stack.
        for( Runnable task : queued ) task.run();
        TestSupport.idleMain();
        // No toast: a result for a picker that is gone is dropped without a message.
        assertNull( ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void pickerRestoredWithoutAPlaceTakesDoneBeforeItsMapIsReady() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        TestSupport.settle();
        openPicker( controller.get() );
        Bundle saved = new Bundle();
        // Saving and then tearing down the activity leaves only the bundle, as after the process
        // ends.
        controller.pause().saveInstanceState( saved ).stop().destroy();
        // the app comes back after its process ended: the picker without the place it was given
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).create( saved ).start().postCreate( saved ).resume().get();
        activity.findViewById( R.id.done_button ).performClick(); // the map is not ready yet
        TestSupport.idleMain();
        // The done button still being shown means the picker did not close without a place.
        assertNotNull( activity.findViewById( R.id.done_button ) ); // still picking
    }

    @Test
    public void fixArrivingAfterTheEditorWasLeftIsStored() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        MainActivity activity = TestSupport.startMain();
        LocationActivationCondition condition = new LocationActivationCondition();
        condition.promptUser( TestSupport.newProfile( activity, condition ), activity, 0 );
        TestSupport.idleMain();
        // With the permission granted and no fix known, this asks the location manager for a fresh
        // one.
        activity.findViewById( R.id.update_location_button ).performClick();
        TestSupport.settle(); // no fix is known yet, so one is asked for
        // The editor is left before the fix arrives.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Location fix = new Location( LocationManager.GPS_PROVIDER );
        fix.setLatitude( 52.0 );
        fix.setLongitude( 4.0 );
        shadowOf( (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE ) ).simulateLocation( fix );
        TestSupport.settle();
        // The fix delivered after the editor was gone still ends up in the condition's region.
        assertEquals( 52.0, condition.getRegion().getLocation().getLatitude(), 1e-9 );
    }

    @Test
    public void overlapOfCirclesOneInsideTheOther()
    {
        assertEquals( 1.0, CircleOverlap.overlapFraction( 100, 100, 0 ), 1e-9 );  // the same circle
        // A 100 m circle lying wholly inside a 200 m one: 100² / 200² = 0.25 of the larger
        // circle's area.
        assertEquals( 0.25, CircleOverlap.overlapFraction( 200, 100, 50 ), 1e-9 ); // the other lies inside this one
    }
}
