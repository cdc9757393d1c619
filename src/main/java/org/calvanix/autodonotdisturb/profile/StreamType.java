/*
 * Holds a fixed table of the audio streams a profile controls, pairing each AudioManager stream id
 * with display resources and two flags. AudioProfile.defaultChannels and
 * AudioStateManager.getCurrentChannels build their lists from getAll. fromStreamId decides which
 * stream numbers AudioStateManager.applyChannel will touch.
 */
package org.calvanix.autodonotdisturb.profile;

import android.media.AudioManager;

import org.calvanix.autodonotdisturb.R;

public class StreamType {
    /**
     * The order here sets the channel order of default and current channel lists. Voice call,
     * music and alarm have no summary resource.
     */
    private static final StreamType[] streams = {
      new StreamType(AudioManager.STREAM_RING, R.string.S8, R.string.T8, false, false),
      new StreamType(AudioManager.STREAM_NOTIFICATION, R.string.Q8, R.string.R8, false, true),
      new StreamType(AudioManager.STREAM_VOICE_CALL, R.string.V8, true, false),
      new StreamType(AudioManager.STREAM_MUSIC, R.string.P8, true, true),
      new StreamType(AudioManager.STREAM_ALARM, R.string.O8, true, false)
    };
    private int streamId;
    private int nameResId;
    /**
     * Only ring and notification are marked as depending on the ringer.
     */
    private boolean independentOfRinger = true;
    private int summaryResId;
    /**
     * This flag is stored inverted from the constructor's muteOffered argument, and isMuteOffered
     * inverts it back; only notification and music offer mute.
     */
    private boolean muteHidden = false;

    private StreamType(int streamId, int nameResId, int summaryResId, boolean independentOfRinger, boolean muteOffered) {
        this.streamId = streamId;
        this.nameResId = nameResId;
        this.summaryResId = summaryResId;
        this.independentOfRinger = independentOfRinger;
        this.muteHidden = !muteOffered;
    }

    /**
     * A summaryResId of -1 marks "no summary", which hasSummary reports as false.
     */
    private StreamType(int streamId, int nameResId, boolean independentOfRinger, boolean muteOffered) {
        this(streamId, nameResId, -1, independentOfRinger, muteOffered);
    }

    public static StreamType[] getAll() {
        // Returns the shared array itself, so writing into it would change the table for every
        // caller.
        return streams;
    }

    /**
     * A linear scan of the table; ids outside it give null.
     */
    public static StreamType fromStreamId(int id) {
        for (StreamType type : getAll()) {
            if (type.streamId == id) {
                return type;
            }
        }
        return null;
    }

    public boolean isIndependentOfRinger() {
        return this.independentOfRinger;
    }

    public int getSummaryResId() {
        return summaryResId;
    }

    public int getStreamId() {
        return streamId;
    }

    public int getNameResId() {
        return nameResId;
    }

    public boolean hasSummary() {
        return summaryResId >= 0;
    }

    public boolean isMuteOffered() {
        return !muteHidden;
    }
}
