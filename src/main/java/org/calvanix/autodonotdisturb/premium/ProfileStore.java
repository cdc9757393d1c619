/*
 * Records when the one-time premium trial began and the latest wall-clock time seen, and derives
 * from them whether the trial unlocks premium. requestTrialStart sets the start once and refuses
 * when a trial was already started or premium was bought. isTrialActive advances the seen time and
 * compares the elapsed span with TRIAL_LENGTH. refresh persists that time and broadcasts through
 * PremiumStatusManager when the running state flips. Broadcasts and the start callback run after
 * the instance monitor is released.
 */
package org.calvanix.autodonotdisturb.premium;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.util2.Callback;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;

/**
 * Persisted singleton for the premium trial. The trial can be started once and unlocks premium
 * until TRIAL_LENGTH has passed; nothing else unlocks premium here. Purchases are kept by
 * PremiumStatusManager.
 */
public class ProfileStore extends PersistentSettings {

    /**
     * 1000*60*60*24*7 = 604,800,000 ms, i.e. 7 days.
     */
    public static final long TRIAL_LENGTH = 1000L * 60 * 60 * 24 * 7;

    /**
     * Created on first use by getInstance.
     */
    private static ProfileStore instance;
    private static final Object lock6 = new Object();

    /**
     * Wall-clock time the trial was started, or -1 if it never was.
     */
    @SerializedName("trialStart")
    @Persisted(key = "ProfileStore.trialStart")
    private long trialStartTime = -1;
    /**
     * Latest wall-clock time seen while the trial was checked. The trial is measured up to this
     * time, so setting the clock back does not give trial time back.
     */
    @SerializedName("lastSeen")
    @Persisted(key = "ProfileStore.lastSeen")
    private long lastSeenTime = -1;
    /**
     * Whether the trial was running at the last refresh; a change is broadcast.
     */
    @SerializedName("trialActive")
    @Persisted(key = "ProfileStore.trialActive")
    private boolean trialActive = false;

    private ProfileStore(Context context) {
        super(context);
    }

    /**
     * Loads on the calling thread, including an existing instance that is not yet loaded.
     */
    public static ProfileStore getInstance(Context context) {
        // Fast path without the lock; the loaded state is checked on every call.
        if (instance != null) {
            if (!instance.isLoaded()) instance.load();
            return instance;
        }
        synchronized (lock6) {
            if (instance == null) {
                instance = new ProfileStore(context);
                instance.load();
            }
        }
        return instance;
    }

    /**
     * A file of its own that PrefNameRegistry does not list, so the trial state is never exported
     * or imported. ("premium_trial" is R.string.r5, which PrefNameRegistry does list.)
     */
    @Override
    public String getPreferencesName(Context context) {
        return "trial_state";
    }

    @Override
    public void onLoaded() {

    }

    public boolean hasStartedTrial(Context context) {
        // Both the initial -1 and 0 count as not started.
        return trialStartTime > 0;
    }

    /**
     * The trial can be used only once, so a started trial counts as used, running or not.
     */
    public boolean hasUsedTrial(Context context) {
        return hasStartedTrial(context);
    }

    public synchronized boolean isTrialActive(Context context) {
        if (trialStartTime <= 0) return false;
        long now = System.currentTimeMillis();
        // A clock set back before the start does not run the trial.
        if (now < trialStartTime) return false;
        // The seen time only moves forward; it is kept in memory here and saved by refresh.
        // Example: seen at start plus 6 days, then the clock set back to start plus 2 days, keeps
        // the 6 days, so one day is left.
        if (now > lastSeenTime) lastSeenTime = now;
        // The trial ends at exactly TRIAL_LENGTH: 604,800,000 ms after the start gives false.
        return lastSeenTime - trialStartTime < TRIAL_LENGTH;
    }

    /**
     * Premium is unlocked here only by a running trial.
     */
    public boolean isPremiumUnlocked(Context context) {
        return isTrialActive(context);
    }

    /**
     * Whether premium was bought, as last restored from the billing library.
     */
    public boolean hasPurchased(Context context) {
        return PremiumStatusManager.ensureInstance(context).isAvailable();
    }

    public synchronized Trial getTrial(Context context) {
        // Called for its effect of advancing the seen time, so the Trial reflects the current
        // moment.
        isTrialActive(context);
        return new Trial(trialStartTime, lastSeenTime);
    }

    /**
     * The trial is offered to users who have neither bought premium nor started the trial.
     */
    public boolean shouldPromptTrial(Context context) {
        return !hasPurchased(context) && !hasStartedTrial(context);
    }

    /**
     * Starts the trial unless it was started before or premium was bought, and reports whether it
     * started. The callback runs on the calling thread.
     */
    public void requestTrialStart(Context context, Activity activity, Callback<Boolean> callback) {
        boolean started = false;
        synchronized (this) {
            // Both conditions are checked and the start is written under the monitor, so two
            // concurrent requests start the trial only once.
            if (!hasStartedTrial(context) && !hasPurchased(context)) {
                trialStartTime = System.currentTimeMillis();
                lastSeenTime = trialStartTime;
                trialActive = true;
                save();
                started = true;
            }
        }
        if (started) {
            // Broadcast outside the monitor, and only when the trial really started.
            PremiumStatusManager.ensureInstance(context).broadcastStatusChange(context);
        }
        callback.accept(started);
    }

    /**
     * Saves the latest time seen and broadcasts when the trial has started or ended since the last
     * refresh. With force the stored state is read again first.
     */
    public void refresh(boolean force, Context context) {
        boolean changed;
        synchronized (this) {
            // Reloading under the monitor replaces in-memory values before the trial is judged.
            if (force) reload();
            boolean active = isTrialActive(context);
            changed = active != trialActive;
            trialActive = active;
            // Saved on every refresh, which persists the advanced seen time even when nothing
            // changed.
            save();
        }
        if (changed) {
            PremiumStatusManager.ensureInstance(context).broadcastStatusChange(context);
        }
    }

    /**
     * Without premium (no purchase and no running trial) the profiles are brought back within the
     * free limits.
     */
    public void onPremiumUnavailable(Context context) {
        ProfileManager.loadInstance(context).updateActiveProfiles(context);
    }

    /**
     * The trial as seen at one moment.
     */
    public static class Trial {
        private final long startTime;
        private final long seenTime;

        Trial(long startTime, long seenTime) {
            this.startTime = startTime;
            this.seenTime = seenTime;
        }

        /**
         * Milliseconds left, 0 when the trial has ended or never started.
         */
        public long getTimeLeft() {
            if (startTime <= 0) return 0;
            // Example: start S and seen at S plus 5 days leaves 2 days, 172,800,000 ms. A seen
            // time past the end gives 0.
            return Math.max(0, startTime + TRIAL_LENGTH - seenTime);
        }
    }
}
