/*
 * Activation condition that matches when a connected Bluetooth device fits the chosen match type.
 * That can be any device, a device with an exact name, or a device whose Bluetooth class is car
 * audio, audio-video, audio-video other than headphones or microphones, or wearable. checkState
 * asks BluetoothMonitor for the connected devices on each check and stops at the first device that
 * fits. matchType and deviceName are stored with Gson and changed through setters that notify
 * listeners, and refresh restores a default for either field when it is null.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.bluetooth.BluetoothMonitor;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.ui.BluetoothConditionFragment;
import org.calvanix.autodonotdisturb.ui.MainActivity;

public class BluetoothActivationCondition extends SingleActivationCondition {

    /**
     * Each value carries the string resource that getTitle and getSummary show for types other
     * than NAMED.
     */
    public enum BluetoothDeviceMatchType {
        ANY(R.string.bluetooth_match_any),
        NAMED(R.string.bluetooth_match_named),
        CAR(R.string.bluetooth_match_car),
        AUDIO_VIDEO(R.string.bluetooth_match_audio_video),
        AUDIO_VIDEO_NOT_HEADPHONES_OR_MICROPHONES(R.string.bluetooth_match_audio_video_no_headphones),
        WEARABLE(R.string.bluetooth_match_wearable);

        private int stringResource;
        BluetoothDeviceMatchType(int stringResource) {
            this.stringResource = stringResource;
        }

        public int getStringResourceNum() {
            return stringResource;
        }
    }

    @SerializedName("matchType")
    private BluetoothDeviceMatchType matchType = BluetoothDeviceMatchType.ANY;

    /**
     * Used only when matchType is NAMED, where it is compared case-sensitively with each device's
     * name.
     */
    @SerializedName("deviceName")
    private String deviceName;

    @Override
    public EvaluationResult checkState(Context context, ConditionContext conditionContext, Profile associatedProfile, ProfileChecker.CheckState state) {
        List<BluetoothDevice> connectedBluetoothDevices;
        try {
            // Any failure to list devices is printed and treated as an empty list, so the
            // condition does not match.
            connectedBluetoothDevices = BluetoothMonitor.getInstance(context).getConnectedDevices(context);
        } catch (Exception e) {
            e.printStackTrace();
            connectedBluetoothDevices = new ArrayList<BluetoothDevice>();
        }
        boolean matched = false;
        // matched is false at the top of every iteration, because the loop breaks as soon as it
        // becomes true.
        for(BluetoothDevice device : connectedBluetoothDevices) {
            if (device == null) continue;
            if (matchType.equals(BluetoothDeviceMatchType.ANY)) {
                matched = true;
                break;
            } else if (matchType.equals(BluetoothDeviceMatchType.NAMED) && device.getName() != null && device.getName().equals(deviceName)) {
                matched = true;
                break;
            } else {
                BluetoothClass deviceClass = device.getBluetoothClass();
                // A device that reports no class can match only under ANY or NAMED, which are
                // decided above.
                if (deviceClass == null) continue;
                int majorClass = deviceClass.getMajorDeviceClass();
                int finerClass = deviceClass.getDeviceClass();
                switch (matchType) {
                    case CAR: {
                        // CAR looks at the finer device class, so car audio kits and hands-free
                        // units match but other audio-video devices do not.
                        matched = finerClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                                finerClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;
                    }
                    break;
                    case AUDIO_VIDEO_NOT_HEADPHONES_OR_MICROPHONES: {
                        // Only major class AUDIO_VIDEO can match. For example, a loudspeaker
                        // matches, headphones do not, and a device outside audio-video leaves
                        // matched false.
                        switch (majorClass) {
                            case BluetoothClass.Device.Major.AUDIO_VIDEO: {
                                if (finerClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES || finerClass == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE) {
                                    matched = false;
                                } else {
                                    matched = true;
                                }
                            }
                        }
                    }
                    break;
                    case AUDIO_VIDEO: {
                        // AUDIO_VIDEO uses the major class alone, so headphones and car kits also
                        // match.
                        matched = majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO;
                    }
                    break;
                    case WEARABLE: {
                        matched = majorClass == BluetoothClass.Device.Major.WEARABLE;
                    }
                    break;
                }
            }
            if (matched) {
                break;
            }
        }
        return new EvaluationResult(matched);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public BluetoothDeviceMatchType getMatchType() {
        return matchType;
    }

    public void setDeviceName(Context context, String deviceName) {
        this.deviceName = deviceName;
        notifyListeners(context);
    }

    public void setMatchType(Context context, BluetoothDeviceMatchType matchType) {
        this.matchType = matchType;
        notifyListeners(context);
    }

    @Override
    public String getTitle(Context context) {
        if (matchType.equals(BluetoothDeviceMatchType.NAMED)) {
            return context.getString(R.string.bluetooth_condition_title, deviceName);
        }
        return context.getString(R.string.bluetooth_condition_title, context.getString(matchType.getStringResourceNum()));
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return BluetoothActivationConditionDescriptor.INSTANCE;
    }

    @Override
    public void promptUser(Profile profile, Activity context, int repeatCount) {
        if (!(context instanceof MainActivity)) return;
        BluetoothConditionFragment bluetoothFragment = new BluetoothConditionFragment();
        bluetoothFragment.setProfile(profile);
        bluetoothFragment.setActivationCondition(this);
        // repeatCount is passed through unchanged; only the group screen increments it.
        bluetoothFragment.setRepeatCount(repeatCount);
        ((MainActivity) context).showFragment(-1, context.getString(R.string.bluetooth_condition_screen_title), bluetoothFragment, true, false);
    }

    @Override
    public String getSummary(Context context) {
        if (matchType.equals(BluetoothDeviceMatchType.NAMED)) {
            // Returns the raw name, which is null for a NAMED condition until setDeviceName or
            // refresh fills it.
            return deviceName;
        }
        return context.getString(matchType.getStringResourceNum());
    }

    @Override
    public void refresh(Context context) {
        // Fills either field if it is null, for instance after loading stored data that lacks it,
        // so getTitle and getSummary have a value to show.
        if (matchType == null) {
            matchType = BluetoothDeviceMatchType.ANY;
        }
        if (deviceName == null) {
            deviceName = "";
        }
    }

    @Override
    public void applyToProfile(Context context, Profile profile) {

    }

    @Override
    public double getPriority() {
        // A fixed priority; the calendar and car mode conditions return 2.
        return 15;
    }
}
