/*
 * Holds the persisted state of a one-off timed silence: its setting, whether it is enabled, when
 * it started, whether its profile was applied, the profile in effect before it, and when it was
 * last toggled. start and disable switch it on and off, while isActive and getRemainingMs are
 * computed from the start time and the setting's duration. Each mutating method saves at once.
 * getInstance loads the single instance in the background and loadInstance loads it on the calling
 * thread.
 */
package org.calvanix.autodonotdisturb.silence;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.AudioStateManager;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;

public class TimedSilence extends PersistentSettings {

    private static TimedSilence instance;
    private static final Object lock = new Object();

    @SerializedName("timedSilenceConfig")
    @Persisted(key = "DNDTimedSilence.config")
    private SilenceSetting setting;
    @SerializedName("enabled")
    @Persisted(key = "DNDTimedSilence.enabled")
    private boolean enabled = false;
    @SerializedName("start")
    @Persisted(key = "DNDTimedSilence.start")
    private long startTime;
    @SerializedName("settingApplied")
    @Persisted(key = "DNDTimedSilence.settingApplied")
    private boolean settingApplied = false;
    @SerializedName("prevSetting")
    @Persisted(key = "DNDTimedSilence.prevSetting")
    private AudioProfile previousAction = null;

    @SerializedName("lastToggle")
    @Persisted(key = "DNDTimedSilence.lastToggle")
    private long lastToggle = -1;

    private TimedSilence(Context context) {
        super(context);
    }

    /**
     * Returns before loading finishes, so setting may still be null right after the first call;
     * isActive and getRemainingMs then report false and 0.
     */
    public static TimedSilence getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance == null) {
                instance = new TimedSilence(context);
                // Use async task to load
                // - could be slow
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            instance.load();
                        } catch (Exception e) {
                            Log.e("AutoDoNotDisturb", "Error occured loading!", e);
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        }
        return instance;
    }

    /**
     * Blocking variant: loads on the calling thread, and also loads an existing instance that
     * reports it is not loaded yet.
     */
    public static TimedSilence loadInstance(Context context) {
        if (instance != null) {
            if (!instance.isLoaded()) instance.load();
            return instance;
        }
        synchronized (lock) {
            if (instance == null) {
                instance = new TimedSilence(context);
                instance.load();
            }
        }
        return instance;
    }

    @Override
    public String getPreferencesName(Context context) {
        return context.getString(R.string.x5);
    }

    @Override
    public void onLoaded() {
        // On a first load with no stored setting, uses vibrate with the default DND mode on start,
        // reverts both on end, and lasts 30 minutes (1000*60*30 = 1,800,000 ms), then saves so
        // this default persists.
        if (setting == null) {
            AudioProfile startAction = new AudioProfile(RingerMode.VIBRATE, DndMode.getDefault());
            AudioProfile endAction = new AudioProfile(RingerMode.REVERT, DndMode.REVERT);
            setting = new SilenceSetting(startAction, endAction, (1000 * 60 * 30));
            save();
        }
    }

    public void disable() {
        enabled = false;
        // A start time of -1 together with enabled false makes isActive false and getRemainingMs
        // 0.
        startTime = -1;
        save();
    }

    public AudioProfile getPreviousAction() {
        return previousAction;
    }

    public long getRemainingMs() {
        SilenceSetting setting = getSetting();
        // Returns 0 when not enabled; once enabled the result goes negative after the duration
        // passes, e.g. a start 40 minutes ago with a 30-minute duration gives -600,000 ms.
        if (setting == null || !isEnabled()) {
            return 0;
        }
        return getStartTime() + setting.getDurationMs() - System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimeSinceToggle() {
        // A never-toggled state (-1) reports the largest possible gap, so any check for a recent
        // toggle fails.
        if(lastToggle < 0) return Long.MAX_VALUE;
        return System.currentTimeMillis() - lastToggle;
    }

    public SilenceSetting getSetting() {
        return setting;
    }

    public boolean isActive() {
        SilenceSetting setting = getSetting();
        if (setting == null) return false;
        // The end is inclusive: the silence still counts as active at exactly start plus duration.
        // enabled stays true after expiry, and only this check turns false.
        return isEnabled() && (System.currentTimeMillis() <= (getStartTime() + setting.getDurationMs()));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSettingApplied() {
        return settingApplied;
    }

    public void notifyToggled(Context context) {
        lastToggle = System.currentTimeMillis();
        save();

        // Broadcasts ACTION_ACTIVE_PROFILE_CHANGED so that receivers of that action learn of the
        // toggle.
        context.sendBroadcast(new Intent(ActiveProfileManager.ACTION_ACTIVE_PROFILE_CHANGED));
    }

    public void restoreSetting(Context context) {
        // Acts only when the silence's profile was marked as applied. The end profile is applied
        // first and the start profile last, so the start profile ends up in effect.
        if (!isSettingApplied()) return;
        SilenceSetting setting = getSetting();
        if (setting == null) return;
        AudioStateManager audioStateManager = AudioStateManager.getInstance(context);
        audioStateManager.applyProfile(setting.getInactiveAction());
        audioStateManager.applyProfile(setting.getActiveAction());
    }

    public void setPreviousAction(AudioProfile previousAction) {
        this.previousAction = previousAction;
        save();
    }

    public void setSetting(SilenceSetting setting) {
        this.setting = setting;
        save();
    }

    public void setSettingApplied(boolean applied) {
        this.settingApplied = applied;
        save();
    }

    public void start(Context context) {
        // Sets the start time and the enabled flag together and saves them before showing the
        // status notification, so a later reload sees the running timer.
        startTime = System.currentTimeMillis();
        enabled = true;
        save();
        DndNotifications.showFormattedStatus(context, context.getString(R.string.j6));
    }
}
