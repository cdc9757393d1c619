/*
 * Holds the log tag that other classes here use with Log.e, and a reset step that calls the audio
 * state, active profile and profile manager accessors with the given context, in that order.
 */
package org.calvanix.autodonotdisturb.util2;

import android.content.Context;

import org.calvanix.autodonotdisturb.profile.AudioStateManager;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;

public class AppReset {
    public static final String TAG = "AutoDoNotDisturb";

    public static void reset(Context context) {
        AudioStateManager.getInstance(context);
        ActiveProfileManager.getInstance(context);
        ProfileManager.loadInstance(context);
    }

}
