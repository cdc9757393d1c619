package org.calvanix.autodonotdisturb.activationConditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.widget.EditText;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationConditionTest.Places.class)
public class LocationConditionTest
{
    /** The geocoder finds one place for any text: 1 Main Street at 52.0 N, 4.0 E. */
    @Implements(Geocoder.class)
    public static class Places
    {
        @Implementation
        protected List<Address> getFromLocationName( String name, int max )
        {
            Address address = new Address( Locale.US );
            address.setAddressLine( 0, "1 Main Street" );
            address.setLatitude( 52.0 );
            address.setLongitude( 4.0 );
            return Collections.singletonList( address );
        }
    }

    private static boolean deviceAt( MainActivity activity, Profile profile, double latitude ) throws Exception
    {
        ProfileChecker.saveLastLocation( activity, new LocationSnapshot( "gps", 4.0, latitude ) );
        TestSupport.checkMatches( activity, profile ); // the fence's enter or exit event runs a re-check
        TestSupport.settle();
        return TestSupport.checkMatches( activity, profile );
    }

    @Test
    public void placeFromAddressSearchMatchesInsideItsRadius() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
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
        search.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER ) );
        TestSupport.idleMain();
        activity.findViewById( R.id.done_button ).performClick();
        TestSupport.idleMain();
        ( (EditText) activity.findViewById( R.id.radius_edit_text ) ).setText( "200" );
        ( (EditText) activity.findViewById( R.id.nickname_edit_text ) ).setText( "Office" );

        assertEquals( "Office", condition.getSummary( activity ) );
        assertTrue( deviceAt( activity, profile, 52.001 ) );   // 111 m from the place
        assertFalse( deviceAt( activity, profile, 52.003 ) );  // 334 m
        service.destroy();
    }
}
