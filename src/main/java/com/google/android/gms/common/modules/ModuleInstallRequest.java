package com.google.android.gms.common.modules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.z;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** A request to install a module. See {@link ModuleInstallClient#startInstall(ModuleInstallRequest)}. */
public final class ModuleInstallRequest {

    private final List apis;

    @Nullable
    private final StatusUpdateListener listener;

    @Nullable
    private final Executor executor;

    /**
     * Rules checked here: apis is non-null and non-empty, and an executor may only be given
     * together with a listener. The last two parameters are not stored.
     */
    ModuleInstallRequest(
            List apis,
            StatusUpdateListener listener,
            Executor executor,
            boolean isNewlyInstalledSessionReported,
            ModuleRequestToken moduleRequestToken) {
        z.q(apis, "APIs must not be null.");
        // Calling build() without any addModule call fails this check.
        z.b(!apis.isEmpty(), "APIs must not be empty.");
        if (executor != null) {
            z.q(listener, "Listener must not be null when listener executor is set.");
        }
        // The builder's list is stored as is, not copied, so later addModule calls on the same
        // builder also show up in requests already built from it.
        this.apis = apis;
        this.listener = listener;
        this.executor = executor;
    }

    /** Returns a new {@link ModuleInstallRequestBuilder}. */
    public static @NonNull ModuleInstallRequestBuilder builder() {
        return new ModuleInstallRequestBuilder();
    }

    /** Returns the list of APIs to install. */
    public @NonNull List<com.google.android.gms.common.api.m> getApis() {
        return apis;
    }

    /**
     * Returns the {@link StatusUpdateListener} provided as part of the build process, or {@code
     * null} if not provided.
     */
    public @Nullable StatusUpdateListener getListener() {
        return this.listener;
    }

    /**
     * Returns the {@link Executor} provided as part of the build process, or {@code null} if not
     * provided.
     */
    public @Nullable Executor getExecutor() {
        return this.executor;
    }

    /** Builder for {@link ModuleInstallRequest}. */
    public static class ModuleInstallRequestBuilder {

        private final List modules = new ArrayList<>();

        @Nullable
        private StatusUpdateListener listener;

        @Nullable
        private Executor executor;

        /** Adds an API to the request. */
        @d.c.d.a.a_2
        public @NonNull ModuleInstallRequestBuilder addModule(@NonNull com.google.android.gms.common.api.m module) {
            this.modules.add(module);
            return this;
        }

        /** Builds an instance of {@link ModuleInstallRequest}. */
        public @NonNull ModuleInstallRequest build() {
            // Passes the builder's own list, which is shared with the request.
            return new ModuleInstallRequest(this.modules, this.listener, this.executor, true, null);
        }

        /**
         * Sets a {@link StatusUpdateListener} to be triggered by the request, without an executor.
         */
        @d.c.d.a.a_2
        public @NonNull ModuleInstallRequestBuilder setListener(
                @NonNull StatusUpdateListener listener) {
            // Passes a null executor, so this also clears any executor set earlier.
            return setListenerAndExecutor(listener, null);
        }

        /**
         * Sets the {@link StatusUpdateListener} and the {@link Executor} to be triggered by the
         * request.
         */
        @d.c.d.a.a_2
        public @NonNull ModuleInstallRequestBuilder setListenerAndExecutor(
                @NonNull StatusUpdateListener listener,
                @Nullable Executor executor) {
            // A null executor is allowed here. A non-null one requires the listener, which the
            // request constructor checks.
            this.listener = listener;
            this.executor = executor;
            return this;
        }
    }
}
