/*
 * Bundles a ringer mode, a DND mode and a per-stream list of AudioChannel changes into one
 * profile, which AudioStateManager builds from live state and applies back. A null channel list is
 * filled with DONT_CHANGE entries on first access through getChannels, getChannelByStream or
 * setChannel. getChannels hands out a copy of the list, and setChannel appends a new channel for
 * its stream.
 */
package org.calvanix.autodonotdisturb.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AudioProfile implements Cloneable {
    @SerializedName("ringerMode")
    private RingerMode ringerMode = RingerMode.DONT_CHANGE;
    @SerializedName("dndMode")
    private DndMode dndMode = DndMode.DONT_CHANGE;
    @SerializedName("audioChannels")
    private List<AudioChannel> audioChannels = new ArrayList<>();

    public AudioProfile(RingerMode ringerMode, DndMode dndMode, List<AudioChannel> audioChannels) {
        this.ringerMode = ringerMode;
        this.dndMode = dndMode;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through here.
        this.audioChannels = audioChannels;
    }

    public AudioProfile(RingerMode ringerMode, DndMode dndMode) {
        this(ringerMode, dndMode, defaultChannels());
    }

    /**
     * Builds one DONT_CHANGE channel with volume index 0 per entry of StreamType.getAll, in that
     * order; with the five stream types shown, that makes five channels.
     */
    public static List<AudioChannel> defaultChannels() {
        List<AudioChannel> audioChannels = new ArrayList<>();
        for (StreamType type : StreamType.getAll()) {
            audioChannels.add(new AudioChannel(VolumeAction.DONT_CHANGE, type.getStreamId()));
        }
        return audioChannels;
    }

    /**
     * Returns true as soon as any channel has an action other than DONT_CHANGE; ringer and DND
     * modes are not checked.
     */
    public boolean isModified() {
        for (AudioChannel channel : getChannels()) {
            if (!channel.getMode().equals(VolumeAction.DONT_CHANGE)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized AudioProfile clone() {
        // Each channel is copied, so a change on the clone leaves the original as it is.
        List<AudioChannel> channels = new ArrayList<>();
        for (AudioChannel channel : getChannels()) {
            channels.add(channel.clone());
        }
        return new AudioProfile(this.ringerMode, this.dndMode, channels);
    }

    /**
     * Searches linearly by stream number. With no match it returns a new DONT_CHANGE channel that
     * is not added to the list, so edits to it have no effect unless it is passed to setChannel.
     */
    public synchronized AudioChannel getChannelByStream(int streamID) {
        if (audioChannels == null) {
            audioChannels = defaultChannels();
        }
        for (AudioChannel channel : getChannels()) {
            if (channel.getStreamNumber() == streamID) {
                return channel;
            }
        }
        return new AudioChannel(VolumeAction.DONT_CHANGE, streamID);
    }

    public AudioChannel getChannel(StreamType type) {
        return this.getChannelByStream(type.getStreamId());
    }

    public synchronized List<AudioChannel> getChannels() {
        if (audioChannels == null) {
            audioChannels = defaultChannels();
        }
        // Callers get a copy of the list, so they can iterate while another thread edits it, but
        // the channel objects inside are shared, not cloned.
        return new ArrayList<>(audioChannels);
    }

    public DndMode getDndMode() {
        return dndMode;
    }

    public RingerMode getRingerMode() {
        return ringerMode;
    }

    public synchronized void removeChannel(AudioChannel channel) {
        // AudioChannel does not override equals, so only the very same object is removed.
        audioChannels.remove(channel);
    }

    public synchronized void setChannel(AudioChannel channel) {
        if (audioChannels == null) {
            Log.i("AutoDoNotDisturb", "Initializing audio channel setting list");
            audioChannels = defaultChannels();
        }
        // getChannelByStream never returns null. When a channel for this stream is in the list,
        // that entry is removed. When none is, the fresh channel it returns is not in the list, so
        // remove finds nothing.
        AudioChannel existing = this.getChannelByStream(channel.getStreamNumber());
        if (existing != null) {
            audioChannels.remove(existing);
        }
        // The channel goes to the end, so the order of channels can change after edits.
        audioChannels.add(channel);
    }

    public synchronized void setChannels(List<AudioChannel> channels) {
        // Like the constructor, this keeps the given list itself. A null list is replaced with
        // defaults on the next getChannels, getChannelByStream or setChannel call.
        this.audioChannels = channels;
    }

    public void setDndMode(DndMode dndMode) {
        this.dndMode = dndMode;
    }

    public void setRingerMode(RingerMode ringerMode) {
        this.ringerMode = ringerMode;
    }
}
