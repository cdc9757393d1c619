/*
 * A serializable value describing a timed silence: the audio profile to apply when it starts, the
 * one to apply when it ends, and how long it lasts in milliseconds. The serialized names differ
 * from the field names, so changing a SerializedName value stops previously stored JSON from
 * mapping onto that field.
 */
package org.calvanix.autodonotdisturb.silence;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.profile.AudioProfile;

public class SilenceSetting {

	@SerializedName("onProfileActiveSetting")
	private AudioProfile activeAction;

	@SerializedName("onProfileInactiveSetting")
	private AudioProfile inactiveAction;

	@SerializedName("durationMS")
	private long durationMs;

	public SilenceSetting(AudioProfile activeAction, AudioProfile inactiveAction, long durationMs){
		this.activeAction = activeAction;
		this.inactiveAction = inactiveAction;
		this.durationMs = durationMs;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public AudioProfile getActiveAction() {
		return activeAction;
	}

	public AudioProfile getInactiveAction() {
		return inactiveAction;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public void setActiveAction(AudioProfile activeAction) {
		this.activeAction = activeAction;
	}

	public void setInactiveAction(AudioProfile inactiveAction) {
		this.inactiveAction = inactiveAction;
	}
}
