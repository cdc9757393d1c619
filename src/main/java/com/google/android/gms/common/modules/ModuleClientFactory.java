package com.google.android.gms.common.modules;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.z.j.b0;

/** Static factory for getting instances of {@link ModuleInstallClient}. */
public final class ModuleClientFactory {
    /**
     * The private constructor leaves only the static methods usable.
     */
    private ModuleClientFactory() {}

    /**
     * Returns a new ModuleInstallClient bound to activity.
     */
    public static @NonNull ModuleInstallClient forActivity(@NonNull Activity activity) {
        // Each call builds a new client. Instances are not cached or shared.
        return new b0(activity);
    }

    /**
     * Returns a new ModuleInstallClient bound to context.
     */
    public static @NonNull ModuleInstallClient forContext(@NonNull Context context) {
        return new b0(context);
    }
}
