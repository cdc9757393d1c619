/*
 * Reads and writes the device's ringer mode, Do Not Disturb interruption filter and per-stream
 * volumes through AudioManager and NotificationManager, using one process-wide instance.
 * getCurrentProfile takes a snapshot of the live state as an AudioProfile, and applyProfile pushes
 * a profile back to the device, skipping DONT_CHANGE and REVERT entries. Every apply method holds
 * one static lock, so the steps of one apply call do not interleave with another. API-level checks
 * choose between newer and older platform calls.
 */
package org.calvanix.autodonotdisturb.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.ui.MainActivity;

public class AudioStateManager {
    /**
     * The instance is created by the first getInstance call. The Context passed then is used only
     * to fetch the two system services.
     */
    private static AudioStateManager instance;
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * This static lock guards every apply method. Java monitors are reentrant for the holding
     * thread, which lets applyProfile call the other apply methods while holding it.
     */
    private static final Object stateLock = new Object();
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    /**
     * Holds the time in milliseconds when the last access dialog was shown, or -1 before the
     * first. showDndAccessDialog uses it to drop repeat requests within 3 seconds.
     */
    private long lastDialogTime = -1;

    private AudioStateManager(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioStateManager getInstance(Context context) {
        // The unlocked check skips locking once the instance exists; the locked check keeps two
        // threads from both constructing it.
        if (instance != null) return instance;
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new AudioStateManager(context);
            }
        }
        return instance;
    }

    public static boolean isDndSupported() {
        // Interruption filter calls need API 23 (M) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public List<AudioChannel> getCurrentChannels() {
        List<AudioChannel> channels = new ArrayList<>();
        for (StreamType type : StreamType.getAll()) {
            // Before API 23 there is no isStreamMute, so every stream is recorded as SET_VOLUME
            // with its current level.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager.isStreamMute(type.getStreamId())) {
                channels.add(new AudioChannel(VolumeAction.MUTE, type.getStreamId(), audioManager.getStreamVolume(type.getStreamId())));
            } else {
                channels.add(new AudioChannel(VolumeAction.SET_VOLUME, type.getStreamId(), audioManager.getStreamVolume(type.getStreamId())));
            }
        }
        return channels;
    }

    public AudioProfile getCurrentProfile() {
        // Before API 23, getInterruptionFilter gives -1, which fromNumber maps to DONT_CHANGE as
        // the first constant with -1. Filter numbers that match no mode give null and also fall
        // back to DONT_CHANGE.
        DndMode dndMode = DndMode.fromNumber(getInterruptionFilter());
        if (dndMode == null) {
            dndMode = DndMode.DONT_CHANGE;
        }
        RingerMode ringerMode = RingerMode.fromNumber(getCurrentRingerMode());
        if (ringerMode == null) {
            ringerMode = RingerMode.DONT_CHANGE;
        }
        return new AudioProfile(ringerMode, dndMode, getCurrentChannels());
    }

    public int getMaxVolume(StreamType type) {
        return audioManager.getStreamMaxVolume(type.getStreamId());
    }

    public int getMinVolume(StreamType type) {
        // getStreamMinVolume needs API 28 (P); on older platforms every stream is taken to start
        // at 0.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return audioManager.getStreamMinVolume(type.getStreamId());
        } else {
            return 0;
        }
    }

    public int getInterruptionFilter() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return notificationManager.getCurrentInterruptionFilter();
        } else {
            // -1 equals DndMode.DONT_CHANGE's filter number, so getCurrentProfile records no DND
            // state.
            return -1;
        }
    }

    public int getCurrentRingerMode() {
        return audioManager.getRingerMode();
    }

    public boolean isDndAccessGranted() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return notificationManager.isNotificationPolicyAccessGranted();
        } else {
            // Before API 23 there is no policy access to grant, so this reports access as granted.
            return true;
        }
    }

    public void showDndAccessDialog(final Activity activity, final Context context) {
        // Calls within 3000 ms of the previous dialog are ignored, so repeated checks don't stack
        // several dialogs.
        if (System.currentTimeMillis() - lastDialogTime < 3000) return;
        lastDialogTime = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.c3);
        builder.setMessage(R.string.Y2);

        builder.setPositiveButton(R.string.Z2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Before opening system settings, a time 20 seconds ahead is passed to
                // MainActivity.setSessionStartTime.
                MainActivity.setSessionStartTime(System.currentTimeMillis() + 20000);
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the settings screen can't be opened, the exception is printed and nothing
                // else happens.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void applyChannel(AudioChannel channel) {
        // Stream numbers missing from StreamType's table are ignored before the lock is taken.
        if (StreamType.fromStreamId(channel.getStreamNumber()) == null) return;
        synchronized (stateLock) {
            switch (channel.getMode()) {
                // DONT_CHANGE and REVERT both leave the stream untouched; this method does not
                // look up any earlier value for REVERT.
                case DONT_CHANGE:
                    return;
                case REVERT:
                    return;
                case MUTE:
                    try {
                        // From API 23 the stream is muted with ADJUST_MUTE. Older platforms have
                        // no mute adjustment, so the volume is set to 0 instead.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            audioManager.adjustStreamVolume(channel.getStreamNumber(), AudioManager.ADJUST_MUTE, AudioManager.FLAG_ALLOW_RINGER_MODES);
                        } else {
                            audioManager.setStreamVolume(channel.getStreamNumber(), 0, AudioManager.FLAG_ALLOW_RINGER_MODES);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                case UN_MUTE:
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            audioManager.adjustStreamVolume(channel.getStreamNumber(), AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_ALLOW_RINGER_MODES);
                        } else {
                            // Without ADJUST_UNMUTE, unmuting before API 23 raises the stream to
                            // its maximum volume.
                            audioManager.setStreamVolume(channel.getStreamNumber(), audioManager.getStreamMaxVolume(channel.getStreamNumber()), AudioManager.FLAG_ALLOW_RINGER_MODES);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                case SET_VOLUME:
                    try {
                        int volume = channel.getVolumeIndex();
                        int maxVolume = audioManager.getStreamMaxVolume(channel.getStreamNumber());
                        int minVolume = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(channel.getStreamNumber()) : 0;
                        // Clamps the stored index into the stream's range. For example, index 20
                        // with max 15 sets 15, and -2 with min 1 sets 1.
                        if (volume > maxVolume) volume = maxVolume;
                        else if (volume < minVolume) volume = minVolume;
                        // When the target is above the minimum, the stream is unmuted first, so a
                        // stream muted earlier by MUTE comes back at the new level. A target at
                        // the minimum leaves the mute state as it is.
                        if (volume > minVolume && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            audioManager.adjustStreamVolume(channel.getStreamNumber(), AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_ALLOW_RINGER_MODES);
                        }
                        audioManager.setStreamVolume(channel.getStreamNumber(), volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
            }
        }
    }

    public void applyDndFilter(int filter) {
        synchronized (stateLock) {
            // DONT_CHANGE and REVERT both carry -1, so this one check skips both.
            if (filter == DndMode.DONT_CHANGE.getFilterNumber() || filter == DndMode.REVERT.getFilterNumber()) return;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // Without notification policy access this throws SecurityException; the error
                    // is printed and the filter stays unchanged.
                    notificationManager.setInterruptionFilter(filter);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void applyRingerMode(int mode) {
        synchronized (stateLock) {
            // DONT_CHANGE and REVERT both carry -1 here too, so this one check skips both.
            if (mode == RingerMode.DONT_CHANGE.getModeNumber() || mode == RingerMode.REVERT.getModeNumber()) return;
            // On API 23 through 26, a silent ringer is linked to DND total silence, so without
            // policy access the SILENT change is skipped rather than attempted.
            if (mode == RingerMode.SILENT.getModeNumber() && DndMode.isDNDAndRingerTotalSilenceLinked()) {
                if (!isDndAccessGranted()) return;
            }
            try {
                audioManager.setRingerMode(mode);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void applyProfile(AudioProfile profile) {
        synchronized (stateLock) {
            // With FLAG_ALLOW_RINGER_MODES, volume changes on channels may move the ringer mode.
            // For that reason, ringer and DND are set both before and after the channels, and the
            // second pass restores the profile's values.
            applyRingerMode(profile.getRingerMode().getModeNumber());
            applyDndFilter(profile.getDndMode().getFilterNumber());
            for (AudioChannel channel : profile.getChannels()) {
                applyChannel(channel);
            }
            applyRingerMode(profile.getRingerMode().getModeNumber());
            applyDndFilter(profile.getDndMode().getFilterNumber());
        }
    }
}
