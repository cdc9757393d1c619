/*
 * Holds a Gson-serializable copy of a platform Location's provider, coordinates and accuracy, and
 * toLocation turns it back into a Location. clone copies every field, including the time stamp
 * that is not persisted.
 */
package org.calvanix.autodonotdisturb.profiles;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

public class LocationSnapshot implements Cloneable {

    @SerializedName ("longitude")
    private double longitude;
    @SerializedName ("latitude")
    private double latitude;
    @SerializedName ("provider")
    private String provider;
    /**
     * -1 means no accuracy is known, and toLocation then leaves the Location's accuracy unset.
     */
    @SerializedName ("accuracy")
    private float accuracy = -1;
    /**
     * Marked transient, so Gson neither writes nor reads it. -1 means no time, and toLocation then
     * sets none.
     */
    private transient long elapsedMillis = -1;

    @Override
    public LocationSnapshot clone(){
        LocationSnapshot copy = new LocationSnapshot(this.provider,this.longitude,this.latitude,this.accuracy);
        copy.elapsedMillis = this.elapsedMillis;
        return copy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getElapsedMillis() { //This will always be relative to when android started!
        return elapsedMillis;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Location toLocation(){
        Location loc = new Location(provider);
        loc.setLongitude(longitude);
        loc.setLatitude(latitude);
        if (getAccuracy() >= 0){
            loc.setAccuracy(getAccuracy());
        }
        if (elapsedMillis >= 0){
            // Converts milliseconds to nanoseconds, so 1500 becomes 1500000000.
            loc.setElapsedRealtimeNanos(TimeUnit.NANOSECONDS.convert(elapsedMillis,TimeUnit.MILLISECONDS));
        }
        return loc;
    }

    /**
     * The time is copied only when asked for. Nanoseconds are cut down to whole milliseconds, so
     * 2999999 ns becomes 2 ms.
     */
    public LocationSnapshot(Location location, boolean includeCreationTime){
        this(location.getProvider(),location.getLongitude(),location.getLatitude(),location.getAccuracy());
        if (includeCreationTime){
            this.elapsedMillis = TimeUnit.MILLISECONDS.convert(location.getElapsedRealtimeNanos(),TimeUnit.NANOSECONDS);
        }
    }

    /**
     * The longitude comes before the latitude in this parameter list.
     */
    public LocationSnapshot(String provider, double longitude, double latitude, float accuracy) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.provider = provider;
        this.accuracy = accuracy;
    }
    public LocationSnapshot(String provider, double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.provider = provider;
    }
}
