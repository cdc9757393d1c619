/*
 * Reconstructs a ModuleInstallResponse from a Parcel by walking tagged fields up to the end offset
 * returned by validateObjectHeader, in whatever order they appear. Id 1 fills the session id, id 2
 * fills the unregister flag, and other ids are skipped.
 */
package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleInstallResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
    // These are the fallbacks for absent fields, session 0 and false, which match the annotation
    // default for field 2.
    int sessionId = 0;
    boolean shouldUnregisterListener = false;
    while (parcel.dataPosition() < end) {
      int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
      int fieldId = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          shouldUnregisterListener = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readBoolean(parcel, header);
        }
      } else {
        sessionId = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
      }
    }
    // Checks the read position against end before the response is constructed.
    com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
    return new ModuleInstallResponse(sessionId, shouldUnregisterListener);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ModuleInstallResponse[size];
  }
}
