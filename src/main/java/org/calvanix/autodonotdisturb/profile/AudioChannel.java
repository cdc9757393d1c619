/*
 * Holds one stream's planned change: the action to take, the platform stream number it targets,
 * and a volume index that AudioStateManager.applyChannel reads only for SET_VOLUME. Gson maps the
 * three fields by the names in their annotations.
 */
package org.calvanix.autodonotdisturb.profile;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class AudioChannel implements Cloneable {
    @SerializedName("mode")
    private VolumeAction mode;
    @SerializedName("streamNumber")
    private int streamNumber;
    @SerializedName("volumeIndex")
    private int volumeIndex;

    public AudioChannel(VolumeAction mode, int streamNumber, int volumeIndex) {
        this.mode = mode;
        this.streamNumber = streamNumber;
        this.volumeIndex = volumeIndex;
    }

    public AudioChannel(VolumeAction mode, int streamNumber) {
        // The volume index defaults to 0, which matters only if the mode is later set to
        // SET_VOLUME.
        this(mode, streamNumber, 0);
    }

    @Override
    @NonNull
    public AudioChannel clone() {
        // Each field is an int or an enum constant, so the copy shares no mutable state with the
        // original.
        return new AudioChannel(this.mode, this.streamNumber, this.volumeIndex);
    }

    public VolumeAction getMode() {
        return mode;
    }

    public int getStreamNumber() {
        return streamNumber;
    }

    /**
     * The volume index getter and setter share the instance lock; mode has no such lock.
     */
    public synchronized int getVolumeIndex() {
        return volumeIndex;
    }

    public void setMode(VolumeAction mode) {
        this.mode = mode;
    }

    public synchronized void setVolumeIndex(int volumeIndex) {
        this.volumeIndex = volumeIndex;
    }
}
