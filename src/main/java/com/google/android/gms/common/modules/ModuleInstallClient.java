package com.google.android.gms.common.modules;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

/**
 * Allows the user to check the availability of Modules, and install them.
 */
public interface ModuleInstallClient extends com.google.android.gms.common.api.l<com.google.android.gms.common.api.a_2.d_2.d_3> {
    /**
     * Returns a task which yields a {@link ModuleAvailabilityResponse} for the given APIs.
     */
    @NonNull
    Task<ModuleAvailabilityResponse> getModuleAvailability(@NonNull com.google.android.gms.common.api.m... apis);

    /**
     * Returns a task which yields a {@link ModuleInstallIntentResponse} for the given APIs.
     */
    @NonNull
    Task<ModuleInstallIntentResponse> getInstallIntent(@NonNull com.google.android.gms.common.api.m... apis);

    /**
     * Requests the given APIs to be released.
     */
    @NonNull
    Task<Void> releaseModules(@NonNull com.google.android.gms.common.api.m... apis);

    /** Removes the {@link StatusUpdateListener}. */
    @ResultIgnorabilityUnspecified
    @NonNull
    Task<Boolean> unregisterListener(@NonNull StatusUpdateListener listener);

    /**
     * Requests the given APIs to be installed in a deferred way.
     *
     * @param apis The list of module APIs to be installed
     * @return Task that indicates completion of the deferred install request
     */
    @NonNull
    Task<Void> deferInstall(@NonNull com.google.android.gms.common.api.m... apis);

    /**
     * Requests the APIs of the given request to be installed, and yields a {@link
     * ModuleInstallResponse}.
     */
    @ResultIgnorabilityUnspecified
    @NonNull
    Task<ModuleInstallResponse> startInstall(@NonNull ModuleInstallRequest request);
}
