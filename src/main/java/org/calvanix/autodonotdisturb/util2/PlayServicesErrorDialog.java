package org.calvanix.autodonotdisturb.util2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.calvanix.autodonotdisturb.R;

/**
 * Shows a dialog for if there was a failure with Google Play Services
 */
public class PlayServicesErrorDialog {
    /**
     * Request code handed to Google's error dialog so its result can be matched back to this
     * request.
     */
    public static final int REQUEST_CODE_PLAY_SERVICES_ERROR = 5;

    public static void showPlayServicesError(Activity activity, Context context) {
        // Any code other than SUCCESS leads to one of the two dialogs below.
        int playServicesCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if(playServicesCode != ConnectionResult.SUCCESS) {
            // Missing, outdated and disabled services go to Google's dialog even when not reported
            // as user-resolvable.
            if(playServicesCode == ConnectionResult.SERVICE_MISSING || playServicesCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || playServicesCode == ConnectionResult.SERVICE_DISABLED || GoogleApiAvailability.getInstance().isUserResolvableError(playServicesCode)) {
                //Ask user to install, update or enable their required services using Google's dialog
                Dialog playServicesFixDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, playServicesCode, REQUEST_CODE_PLAY_SERVICES_ERROR);
                // A null dialog means Google could not offer a fix, so the app's own message is
                // shown instead.
                if(playServicesFixDialog != null) {
                    //If this was a fixable problem, then open google play services error dialog so the user can fix it
                    playServicesFixDialog.show();
                    return;
                }

            }
            //Else: show the app's own error dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(context.getString(R.string.play_services_error));
            builder.setIcon(R.drawable.ic_play_services_error);
            builder.setMessage(context.getString(R.string.play_services_error_details));
            builder.show();


        }
    }

}
