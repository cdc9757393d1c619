/*
 * Wraps an optional PendingIntent returned by an install-intent request and moves it across
 * processes as a SafeParcelable with a single field, id 1. ModuleInstallIntentResponseCreator
 * decodes that id back into the constructor, and when the field is absent the response carries
 * null.
 */
package com.google.android.gms.common.modules;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Response returned as the result of a {@link
 * ModuleInstallClient#getInstallIntent(com.google.android.gms.common.api.m...)} request, holding a
 * pending intent.
 */
@com.google.android.gms.common.internal.safeparcel.SafeParcelable.Class(creator = "ModuleInstallIntentResponseCreator")
public class ModuleInstallIntentResponse extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {

    /**
     * This may be null, so callers of getPendingIntent must check it before launching.
     */
    @Nullable
    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getPendingIntent", id = 1)
    private final PendingIntent pendingIntent;

    @com.google.android.gms.common.annotation.KeepForSdk
    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Constructor
    public ModuleInstallIntentResponse(@Nullable @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 1) PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /** Returns the pending intent, or {@code null} if none was set. */
    public @Nullable PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * This is the creator referenced by name in the class annotation.
     */
    @NonNull
    public static final Parcelable.Creator<ModuleInstallIntentResponse> CREATOR = new ModuleInstallIntentResponseCreator();

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        int start = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(out);
        // The PendingIntent is written as a nested Parcelable with the caller's flags, which is
        // why the reader decodes it with PendingIntent.CREATOR.
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeParcelable(out, 1, getPendingIntent(), flags, false);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
    }
}
