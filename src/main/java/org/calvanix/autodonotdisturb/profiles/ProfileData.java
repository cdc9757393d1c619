/*
 * Holds one profile in the stored format that Gson maps through the serialized names, and turns it
 * into a live Profile on load. toProfile reads the schedule, Wi-Fi and region fields and builds
 * conditions under a top-level AND group. The time and calendar conditions come from the schedule,
 * and the Wi-Fi and region conditions are added only where their flags are on. equals and hashCode
 * compare the profile id alone, so two copies of a profile with the same id stand for the same
 * profile.
 */
package org.calvanix.autodonotdisturb.profiles;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.activationConditions.ConditionCollection;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.group.GroupActivationConditionImpl;
import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.TimeActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationCondition;
import org.calvanix.autodonotdisturb.geofence.GeoFence;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.time.Days;
import org.calvanix.autodonotdisturb.time.NotificationFilter;
import org.calvanix.autodonotdisturb.time.Schedule;
import org.calvanix.autodonotdisturb.time.TimeWindow;

public class ProfileData {

    @SerializedName("id")
    private String profileId;

    @SerializedName("name")
    private String profileName;

    @SerializedName("priority")
    private ProfilePriority priority = ProfilePriority.getDefault();

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("region")
    private GeoFence region;

    @SerializedName("usesRegion")
    private boolean usesRegion = false;

    @SerializedName("usesWifi")
    private boolean usesWifi = false;

    @SerializedName("wifiSSID")
    private String wifiSSID = null;

    /**
     * When true and both the Wi-Fi and the region conditions are built, toProfile puts them in an
     * OR subgroup, so either one can satisfy that part of the profile.
     */
    @SerializedName("wifiORLocation")
    private boolean wifiOrLocation = false;

    @SerializedName("timePeriod")
    private Schedule timePeriod;

    @SerializedName("onProfileActiveSetting")
    private AudioProfile onActiveSetting;

    @SerializedName("onProfileInactiveSetting")
    private AudioProfile onInactiveSetting;

    /**
     * Builds a Profile carrying the id, name, enabled flag, priority and both audio settings, then
     * fills its group condition from the stored fields; the timePeriod field must not be null,
     * because it is dereferenced below.
     */
    public Profile toProfile(final Context context){
        Profile profile = new Profile(this.profileId, this.profileName, this.enabled, this.priority, this.onActiveSetting, this.onInactiveSetting);
        // The top-level group is AND, so every condition added below must hold together for the
        // profile to match.
        profile.getGroupActivationCondition().setOperator(context, GroupedActivationCondition.Operator.AND);
        TimeWindow window = timePeriod.toTimeWindow();
        NotificationFilter calendarFilter = timePeriod.getCalendarTimePeriodIfMatch();


        // A time condition is added unless the window is both all-day and covers all days; for
        // example, an all-day window on weekdays only still gets one, because isAllDays() is
        // false.
        if(window != null && (!window.isAllDay() || !window.isAllDays())){
            TimeActivationCondition timeCondition = new TimeActivationCondition();
            timeCondition.setTimePeriod(context, window);
            profile.getGroupActivationCondition().addCondition(context, timeCondition);
        }
        if(calendarFilter != null){
            CalendarActivationCondition calendarCondition = new CalendarActivationCondition();
            calendarCondition.setCalendarPeriod(context, calendarFilter);
            profile.getGroupActivationCondition().addCondition(context, calendarCondition);
        }

        WifiActivationCondition wifiCondition = null;
        LocationActivationCondition locationCondition = null;
        // Each flag decides on its own whether a condition is built; usesWifi with a null SSID
        // still produces a Wi-Fi condition, given that null.
        if(this.usesWifi){
            wifiCondition = new WifiActivationCondition();
            wifiCondition.setSsid(context, this.wifiSSID);
        }
        if(this.usesRegion){
            locationCondition = new LocationActivationCondition();
            locationCondition.setRegion(context, this.region);
        }

        // Example: usesWifi and usesRegion both true with wifiOrLocation true gives AND(time?,
        // calendar?, OR(wifi, location)); with wifiOrLocation false both go straight into the AND
        // group, so both are required.
        if(this.wifiOrLocation && wifiCondition != null && locationCondition != null){
            ConditionCollection group = new GroupActivationConditionImpl(GroupedActivationCondition.Operator.OR);
            group.addCondition(context, wifiCondition);
            group.addCondition(context, locationCondition);
            profile.getGroupActivationCondition().addCondition(context, group);
        }else{
            if(wifiCondition != null){
                profile.getGroupActivationCondition().addCondition(context, wifiCondition);
            }
            if(locationCondition != null){
                profile.getGroupActivationCondition().addCondition(context, locationCondition);
            }
        }
        return profile;
    }

    /**
     * Gives a default all-days Schedule so that toProfile can read timePeriod; the name stays
     * null, so isValid() returns false for this object.
     */
    public ProfileData(String profid){
        this.profileId = profid;
        timePeriod = new Schedule(Days.ALL_DAYS, true, null, null, true);
    }

    /**
     * Rejects a null id or name with IllegalArgumentException. A non-null region turns usesRegion
     * on, while Wi-Fi stays off until its setters are called.
     */
    public ProfileData(String profid, String profName, boolean enabled, ProfilePriority priority, GeoFence region, Schedule timePeriod, AudioProfile onActiveSetting, AudioProfile onInactiveSetting){
        if(profid == null){
            throw new IllegalArgumentException("DNDProfile has null id!");
        }
        this.profileId = profid;

        if(profName == null){
            throw new IllegalArgumentException("DNDProfile has null name!");
        }
        this.profileName = profName;
        this.enabled = enabled;
        this.region = region;
        if(region != null){
            this.usesRegion = true;
        }
        this.timePeriod = timePeriod;
        this.onActiveSetting = onActiveSetting;
        this.onInactiveSetting = onInactiveSetting;
        this.priority = priority;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public AudioProfile getOnActiveSetting() {
        return onActiveSetting;
    }

    public AudioProfile getOnInactiveSetting() {
        return onInactiveSetting;
    }


    /**
     * Equality rests on the id alone; when the other object's id is null, the result is false.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ProfileData) {
            ProfileData prof = (ProfileData) o;
            if (prof.getProfileId() != null && prof.getProfileId().equals(this.getProfileId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to NORMAL when the stored priority is null and keeps that value in the field for
     * later calls.
     */
    public ProfilePriority getPriority(){
        if(priority == null){
            priority = ProfilePriority.getDefault();
        }
        return priority;
    }

    public GeoFence getRegion(){
        return this.region;
    }

    public Schedule getTimePeriod(){
        return this.timePeriod;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the id, and uses identity hashing only when there is no id.
        return this.getProfileId() == null ? super.hashCode() : this.getProfileId().hashCode();
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    /**
     * super.equals is Object identity, so this is true only when prof is this very instance.
     */
    public boolean matchesExactly(ProfileData prof){
        return equals(prof) && super.equals(prof);
    }

    /**
     * Requires an id, a non-empty name and both audio settings; an empty name ("") fails the
     * length check.
     */
    public boolean isValid(){
        return this.profileId != null && this.profileName != null && this.profileName.length() > 0 && this.onActiveSetting != null && this.onInactiveSetting != null;
    }

    public boolean isWifiOrLocation(){
        return this.wifiOrLocation;
    }

    public void setUsesRegion(boolean usesRegion) {
        this.usesRegion = usesRegion;
    }

    public void setUsesWifi(boolean usesWifi) {
        this.usesWifi = usesWifi;
    }

    public void setWifiOrLocation(boolean wifiOrLocation) {
        this.wifiOrLocation = wifiOrLocation;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    /**
     * True only when the flag is on and a region with a location is stored.
     */
    public boolean hasRegion() {
        return this.usesRegion && this.region != null && this.region.getLocation() != null;
    }

    /**
     * True only when Wi-Fi is in use and an SSID is set.
     */
    public boolean hasWifi() {
        return this.usesWifi && this.wifiSSID != null;
    }
}
