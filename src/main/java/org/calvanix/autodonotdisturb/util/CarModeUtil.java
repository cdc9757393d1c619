/*
 * Reports whether the UiModeManager's current mode type is car mode; each call reads the state
 * afresh and nothing is cached.
 */
package org.calvanix.autodonotdisturb.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class CarModeUtil {
    public static boolean isCarMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
