/*
 * Activation condition tied to a circular region, whose checks manage the geofence for that region
 * in AdaptiveGeofences. Each check reads a location shared through the ConditionContext, then
 * creates, re-registers or removes the fence depending on how near the device is and whether the
 * stored fence still fits the region. Until setRegion is called the condition carries a
 * placeholder region with a random id and hasRegion stays false, which makes title and summary
 * show placeholder text. applyToProfile drops the fence once the profile no longer needs this
 * condition evaluated.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.TypedKey;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofences;
import org.calvanix.autodonotdisturb.geofence.GeoFence;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileAndActivationCondition;
import org.calvanix.autodonotdisturb.ui.LocationConditionFragment;
import org.calvanix.autodonotdisturb.ui.MainActivity;

/**
 * Matches only while the registered geofence reports inside. A fence is created when isNear
 * holds and removed when isFarAway holds.
 */
public class LocationActivationCondition extends SingleActivationCondition {

    @SerializedName("region")
    private GeoFence region;
    @SerializedName("nickname")
    private String nickname;
    /**
     * Kept apart from region because a placeholder region exists from construction on; only
     * setRegion sets this to true.
     */
    @SerializedName("hasRegionBeenSet")
    private boolean regionSet=false;

    public LocationActivationCondition() {
        super();
        ensureRegion();
    }

    /**
     * Gives region a placeholder with a random UUID fence id, a snapshot at 0,0 and a 500 m radius
     * when it is null; the constructor and refresh both call it, so a condition whose region ended
     * up null gets one again.
     */
    private void ensureRegion(){
        //default to a placeholder region until the user sets one.
        if (region == null) {
            region = new GeoFence(UUID.randomUUID().toString(), new LocationSnapshot("defined", 0, 0), 500);
        }
    }


    @Override
    public synchronized EvaluationResult checkState(final Context context, ConditionContext conditionContext, final Profile profile, ProfileChecker.CheckState state) {
        final AdaptiveGeofences geofences= AdaptiveGeofences.getInstance(context);

        // The location is computed at most once per ConditionContext under LOCATION and shared
        // by every location condition in that check. The factory refreshes the fix before reading
        // the stored one.
        LocationSnapshot currentLocation=conditionContext.getOrCompute(TypedKey.LOCATION, new TypedKey.Factory<LocationSnapshot>() {
            @Override
            public LocationSnapshot create() {
                geofences.refreshLocation(context);
                return ProfileChecker.loadLastLocation(context);
            }
        });
        //return force false if no geofences or we don't know our location
        if (null==currentLocation || null==region) return new EvaluationResult(false);

        boolean nearby = region.isNear(currentLocation);
        RollingLog.loadInstance(context).logMessage("Loc is considered nearby: "+nearby,true);
        RollingLog.loadInstance(context).logMessage("Loc distance to target: "+region.getLocation().toLocation().distanceTo(currentLocation.toLocation()),true);

        // Starts false and only the existing-fence branch can change it, so the check that first
        // creates a fence still reports not matched; the new fence only affects later checks.
        boolean matched = false;
        AdaptiveGeofences.GeofenceInfo activeInfo= geofences.getGeofenceInfo(region.getFenceId());
        if (null==activeInfo){
            //no geofence currently. Determine if we should have one.
            if(nearby){
                //need a geofence!
                RollingLog.loadInstance(context).logMessage("Creating geofence "+region.getFenceId()+ " for profile "+profile.getName()+ " as now nearby",true);
                geofences.addGeofence(context,region,new ProfileAndActivationCondition(profile,this));
            }
        } else {
            //geofence currently exists. Refresh it.
            if(activeInfo.getLocation().toLocation().distanceTo(region.getLocation().toLocation())
                    > 10|| Math.abs(activeInfo.getRadius()-region.getRadius())>1){
                //our position has changed significantly (greater than 10m)
                //or our radius has changed
                //refresh the geofence!
                geofences.removeGeofence(activeInfo.getId());
                // Re-adding after removal registers the fence with the region's current centre and
                // radius; for example a stored centre 12 m from the region's, or a radius of 502
                // against 500, triggers this, while 8 m and 500.5 do not.
                geofences.addGeofence(context,region,new ProfileAndActivationCondition(profile,this));
            }
            // Checked even when the fence was just re-registered above, so a far-away device ends
            // the check with no fence for this region.
            if(region.isFarAway(currentLocation)){
                RollingLog.loadInstance(context).logMessage("Removing geofence "+region.getFenceId()+ " for profile "+profile.getName()+ " as no longer nearby",true);
                geofences.removeGeofence(activeInfo.getId());
            }
            //return whether we are actually in geofence or not (dictates whether we are matched or not)
            matched = activeInfo.isInside();
        }
        // The value returned is the inside flag of the info fetched at the start of the check,
        // before any re-registration or removal above.
        return new EvaluationResult(matched);
    }


    @Override
    public void applyToProfile(Context context, Profile profile) {
        // Only removes a fence that AdaptiveGeofences currently holds for this region's id; with
        // no such fence this does nothing.
        AdaptiveGeofences geofences= AdaptiveGeofences.getInstance(context);
        if (null != region && geofences.hasGeofence(region.getFenceId())) {
            RollingLog.loadInstance(context).logMessage("Removing geofence " + region.getFenceId() + " for profile " + profile.getName() + " as no longer need to evaluate it", true);
            geofences.removeGeofence(region.getFenceId());
        }

    }

    public String getNickname(Context context) {
        // A null nickname falls back to the R.string.B1 text; an empty one is returned as is here
        // and replaced only by getDisplayName.
        return nickname==null ? context.getString(R.string.B1) : nickname;
    }
    public String getDisplayName(Context context){
        String name=getNickname(context);
        if (name.length()<1) name=context.getString(R.string.B1);
        return name;
    }
    public GeoFence getRegion(){
        return region;
    }

    public boolean hasRegion(){
        return regionSet;
    }

    public boolean hasNickname(){
        // True for an empty nickname too, since only null counts as unset.
        return nickname != null;
    }

    public void setNickname(Context context,String name){
        this.nickname = name;
        notifyListeners(context);
    }

    public void setRegion(Context context, GeoFence region){
        // Marks the region as user-set before storing it, so title and summary stop showing
        // placeholder text; the GeoFence passed in is stored without any checks.
        this.regionSet = true;
        this.region=region;
        notifyListeners(context);
    }

    @Override
    public String getTitle(Context context) {

        String name = getDisplayName(context);
        double radius;

        // Without a user-set region the name is replaced by the placeholder string and the radius
        // shown is a fixed 1000.
        if (!hasRegion()){
            //no region defined, show the placeholder name and default radius.
            name=context.getString(R.string.A1);
            radius=1000;
        } else {
            radius = region.getRadius();
        }

        // The radius is rounded before the int cast, so 499.6 shows as 500 and 250.4 as 250.
        return context.getString(R.string.w1,name,
                ((int)Math.round(radius)));
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return LocationActivationConditionDescriptor.INSTANCE;
    }

    @Override
    public double getPriority() {
        // Returns 100, the highest value among the conditions in this package, above time's 0 and
        // charging's 1.
        return 100.0;
    }


    @Override
    public void promptUser(Profile profile, Activity activity, int repeatCounter) {
        // Only a MainActivity can host the location editor; for any other activity nothing is
        // shown.
        if (activity instanceof MainActivity) {
            LocationConditionFragment locationConditionFragment = new LocationConditionFragment();
            locationConditionFragment.setProfile(profile);
            locationConditionFragment.setActivationCondition(this);
            locationConditionFragment.setRepeatCount(repeatCounter);

            MainActivity main = (MainActivity) activity;
            main.showFragment(-1, activity.getString(R.string.Q7), locationConditionFragment, true, false);
        }
    }

    @Override
    public String getSummary(Context context) {
        String name = getDisplayName(context);
        if (!hasRegion()){
            //no region defined, show the placeholder name.
            name=context.getString(R.string.A1);
        }

        return name;
    }

    @Override
    public void refresh(Context context) {
        // Only restores a placeholder when region is null; it does not touch any registered fence.
        ensureRegion();
    }
}
