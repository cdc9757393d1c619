package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Fields may come in any order and any may be missing. Missing ones keep the defaults set
    // below.
    int end = com.google.android.gms.common.internal.m0.b_2.i0(parcel);
    int availabilityStatus = 0;
    boolean modulesAvailable = false;
    while (parcel.dataPosition() < end) {
      int header = com.google.android.gms.common.internal.m0.b_2.X(parcel);
      int fieldId = com.google.android.gms.common.internal.m0.b_2.O(header);
      // Ids other than 1 and 2 are not stored in the result.
      if (fieldId != 1) {
        if (fieldId != 2) {
          com.google.android.gms.common.internal.m0.b_2.h0(parcel, header);
        } else {
          availabilityStatus = com.google.android.gms.common.internal.m0.b_2.Z(parcel, header);
        }
      } else {
        modulesAvailable = com.google.android.gms.common.internal.m0.b_2.P(parcel, header);
      }
    }
    com.google.android.gms.common.internal.m0.b_2.N(parcel, end);
    // Goes through the annotated constructor, so a missing field 2 gives UNKNOWN (0).
    return new ModuleAvailabilityResponse(modulesAvailable, availabilityStatus);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ModuleAvailabilityResponse[size];
  }
}
