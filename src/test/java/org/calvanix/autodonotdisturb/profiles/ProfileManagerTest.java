/*
 * Checks three things about stored profiles: the order in which getEvalOrder hands out conditions,
 * that a cloned AudioProfile owns its channels, and that a profile saved while AsyncTasks are held
 * still survives reloadProfiles. The helper profile builds and saves each profile with the same
 * settings, so a test chooses only the id, the priority and the conditions.
 */
package org.calvanix.autodonotdisturb.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.DeviceChargingCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.TimeActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationCondition;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The order the check evaluates conditions in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id doubles as the name. Every profile gets VIBRATE with DONT_CHANGE while active and
     * REVERT for both while inactive, so profiles differ only in priority and conditions.
     */
    private void profile( String id, ProfilePriority priority, ActivationCondition... conditions )
    {
        Profile p = new Profile( id, id, true, priority, new AudioProfile( RingerMode.VIBRATE, DndMode.DONT_CHANGE ),
                new AudioProfile( RingerMode.REVERT, DndMode.REVERT ) );
        for( ActivationCondition c : conditions ) p.getGroupActivationCondition().addCondition( context, c );
        ProfileManager.loadInstance( context ).saveProfile( p, context );
    }

    @Test
    public void conditionsAreCheckedCheapestFirstAcrossProfiles()
    {
        TestSupport.resetApp( context );
        ActivationCondition location = new LocationActivationCondition(), wifi = new WifiActivationCondition();
        ActivationCondition time = new TimeActivationCondition(), charging = new DeviceChargingCondition();
        profile( "a", ProfilePriority.HIGH, location, charging );
        profile( "b", ProfilePriority.LOW, wifi, time );

        List<String> order = new ArrayList<>();
        for( ProfileAndActivationCondition entry : ProfileManager.loadInstance( context ).getEvalOrder( context ) )
            order.add( entry.getActivationCondition( context ).getUniqueId() );
        // Profile a is HIGH and holds location and charging, and b is LOW and holds wifi and time.
        // The expected list is time, charging, wifi, location, which interleaves the two profiles,
        // so the order follows the conditions and not profile priority or which profile holds
        // them.
        assertEquals( List.of( time.getUniqueId(), charging.getUniqueId(), wifi.getUniqueId(), location.getUniqueId() ), order );
    }

    @Test
    public void aClonedSettingsChannelsAreItsOwn()
    {
        AudioProfile setting = new AudioProfile( RingerMode.VIBRATE, DndMode.DONT_CHANGE );
        setting.clone().getChannels().get( 0 ).setVolumeIndex( 5 );
        // A new setting's first channel starts at volume index 0, so reading 0 here shows the 5
        // written into the clone did not reach the original.
        assertEquals( 0, setting.getChannels().get( 0 ).getVolumeIndex() );
    }

    @Test
    public void aSavedProfileOutlivesTheChecksReload() throws Exception
    {
        TestSupport.resetApp( context );
        ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
        // With the executor running each task at once, profile a is fully stored before the queue
        // is stalled.
        profile( "a", ProfilePriority.NORMAL );
        ShadowPausedAsyncTask.overrideExecutor( task -> { } ); // AsyncTasks wait, as behind a busy queue
        profile( "b", ProfilePriority.NORMAL );
        // Any AsyncTask work started by saving b is still held, so b must survive this reload
        // without that work.
        ProfileManager.getInstance( context ).reloadProfiles( context );
        assertNotNull( ProfileManager.getInstance( context ).getProfile( "b" ) );
    }
}
