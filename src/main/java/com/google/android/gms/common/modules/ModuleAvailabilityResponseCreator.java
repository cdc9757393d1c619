/*
 * Rebuilds a ModuleAvailabilityResponse from a Parcel by reading tagged fields until the end
 * offset returned by validateObjectHeader. Fields may arrive in any order: id 1 sets the flag, id
 * 2 sets the status, and any other id is skipped, so a parcel with extra fields still decodes.
 */
package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
    // These are the values used when a field is absent, false and 0, so a parcel holding only
    // field 1 yields status UNKNOWN.
    int availabilityStatus = 0;
    boolean modulesAvailable = false;
    while (parcel.dataPosition() < end) {
      int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
      int fieldId = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          availabilityStatus = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
        }
      } else {
        modulesAvailable = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readBoolean(parcel, header);
      }
    }
    com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
    return new ModuleAvailabilityResponse(modulesAvailable, availabilityStatus);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ModuleAvailabilityResponse[size];
  }
}
