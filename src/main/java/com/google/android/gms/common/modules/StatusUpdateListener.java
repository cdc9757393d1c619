package com.google.android.gms.common.modules;

import androidx.annotation.NonNull;

/**
 * Listener registered with {@link ModuleInstallClient#startInstall(ModuleInstallRequest)} in order
 * to receive updates on the status of the request.
 */
public interface StatusUpdateListener {
    /**
     * Called when the installation state for the registered {@link ModuleInstallRequest} changes.
     *
     * @param update the new installation state
     */
    void onStatusUpdate(@NonNull ModuleInstallStatusUpdate update);
}
