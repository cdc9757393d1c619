/*
 * Carries the answer to a module availability query as a boolean flag plus an integer status code,
 * and flattens itself into a Parcel under field ids 1 and 2. ModuleAvailabilityResponseCreator
 * reads those same ids back and calls the annotated constructor, so the ids on the field
 * annotations, in writeToParcel and in the creator must stay in step.
 */
package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Information about whether a set of Modules is available. See {@link
 * ModuleInstallClient#getModuleAvailability(com.google.android.gms.common.api.m...)}.
 */
@com.google.android.gms.common.internal.safeparcel.SafeParcelable.Class(creator = "ModuleAvailabilityResponseCreator")
public class ModuleAvailabilityResponse extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    /** Module availability status. */
    @Retention(RetentionPolicy.CLASS)
    public @interface AvailabilityStatus {
        /**
         * Status codes run from 0 to 2; the creator falls back to 0, UNKNOWN, when field 2 is
         * missing from the parcel.
         */
        int UNKNOWN = 0;
        int AVAILABLE = 1;
        int UNAVAILABLE = 2;
    }

    /**
     * The flag and the status code are stored independently of each other, exactly as the
     * constructor receives them.
     */
    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "areModulesAvailable", id = 1)
    private final boolean modulesAvailable;

    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getAvailabilityStatus", id = 2)
    private final int availabilityStatus;

    @com.google.android.gms.common.annotation.KeepForSdk
    @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Constructor
    public ModuleAvailabilityResponse(
            @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 1) boolean modulesAvailable,
            @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 2) int availabilityStatus) {
        this.modulesAvailable = modulesAvailable;
        this.availabilityStatus = availabilityStatus;
    }

    /** Returns whether the modules are available. */
    public boolean areModulesAvailable() {
        return modulesAvailable;
    }

    /** Returns the module availability status. */
    public @AvailabilityStatus int getAvailabilityStatus() {
        return availabilityStatus;
    }

    /**
     * Parcel readers use this to rebuild instances, and it is the creator named in the class
     * annotation.
     */
    @NonNull
    public static final Parcelable.Creator<ModuleAvailabilityResponse> CREATOR = new ModuleAvailabilityResponseCreator();

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        // Fields are written through the getters, so changing a getter changes what is parceled;
        // the offset from beginObjectHeader must reach finishObjectHeader after every field is
        // written.
        int start = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(out);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeBoolean(out, 1, areModulesAvailable());
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(out, 2, getAvailabilityStatus());
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
    }
}
