/*
 * Holds the result of a start-install request: an integer session id and a flag telling the caller
 * whether to unregister its listener. It is written to a Parcel as field ids 1 and 2 and rebuilt
 * by ModuleInstallResponseCreator through the two-argument constructor.
 */
package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/** Response about a Module's installation status. */
@com.google.android.gms.common.internal.safeparcel.SafeParcelable.Class(creator = "ModuleInstallResponseCreator")
public class ModuleInstallResponse extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {

    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getSessionId", id = 1)
    private final int sessionId;

    /**
     * Defaults to false in both the field annotation and the one-argument constructor, so a parcel
     * without field 2 decodes the same as a response built from a session id alone.
     */
    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getShouldUnregisterListener", defaultValue = "false", id = 2)
    private final boolean shouldUnregisterListener;

    @com.google.android.gms.common.annotation.KeepForSdk
    public ModuleInstallResponse(int sessionId) {
        this(sessionId, false);
    }

    /** Returns whether the session id is zero. */
    public boolean isSessionIdZero() {
        return sessionId == 0;
    }

    /** Returns the session id of this installation. */
    public int getSessionId() {
        return sessionId;
    }

    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Constructor
    public ModuleInstallResponse(
            @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 1) int sessionId,
            @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 2) boolean shouldUnregisterListener) {
        this.sessionId = sessionId;
        this.shouldUnregisterListener = shouldUnregisterListener;
    }

    /** Returns whether the listener should be unregistered. */
    public final boolean getShouldUnregisterListener() {
        return shouldUnregisterListener;
    }

    @NonNull
    public static final Parcelable.Creator<ModuleInstallResponse> CREATOR = new ModuleInstallResponseCreator();

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        int start = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(out);
        // Field ids 1 and 2 must match the annotations and ModuleInstallResponseCreator.
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(out, 1, getSessionId());
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeBoolean(out, 2, shouldUnregisterListener);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
    }
}
