/*
 * A circular fence made of an id, a centre snapshot and a radius, stored by Gson under fixed JSON
 * keys, with two distance tests that use different margins. The isFarAway threshold is always 150
 * to 250 m larger than the isNear one. A fix that lands between the two thresholds is neither near
 * nor far away, so a position close to the edge does not flip back and forth between the two
 * states.
 */
package org.calvanix.autodonotdisturb.geofence;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;

public class GeoFence {
    @SerializedName("geoFenceId")
    private String fenceId;
    @SerializedName("location")
    private LocationSnapshot location;
    @SerializedName("radius")
    private float radius;
    public GeoFence(String id, LocationSnapshot center, float radius){
        this.fenceId = id;
        this.location = center;
        this.radius = radius;
    }
    public String getFenceId() {
        return fenceId;
    }
    public LocationSnapshot getLocation() {
        return location;
    }
    public float getRadius() {
        return radius;
    }
    public boolean isNear(LocationSnapshot newFix){
        if(location == null || newFix == null)
            return false;
        //generous margin around the fence
        float spare = (radius*2+500);
        spare = Math.max(spare, radius+ 2200);
        return newFix.toLocation().distanceTo(location.toLocation())<=spare;
    }
    public boolean isFarAway(LocationSnapshot newFix){
        // Missing data counts as far away, the reverse of isNear, so a fence with no centre is
        // never near.
        if(location == null || newFix == null)
            return true;
        final float extraSlack = 150;
        // Example: a radius of 100 gives max(950, 2450) = 2450 m, which is 150 m beyond isNear's
        // 2300 m.
        float spare = (radius*2+600)+extraSlack;
        spare = Math.max(spare, radius+ 2200 + extraSlack);
        // A strict > here against isNear's <=, so a fix exactly at a threshold counts as near, not
        // far.
        return newFix.toLocation().distanceTo(location.toLocation())>spare;
    }
    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }
    public void setLocation(LocationSnapshot location) {
        this.location = location;
    }
    public void setRadius(float radius) {
        this.radius = radius;
    }
}
