package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleInstallResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // A missing field 1 gives session id 0. A missing field 2 gives false, the same as the
    // one-argument constructor.
    int end = com.google.android.gms.common.internal.m0.b_2.i0(parcel);
    int sessionId = 0;
    boolean shouldUnregisterListener = false;
    while (parcel.dataPosition() < end) {
      int header = com.google.android.gms.common.internal.m0.b_2.X(parcel);
      int fieldId = com.google.android.gms.common.internal.m0.b_2.O(header);
      // Ids other than 1 and 2 are not stored in the result.
      if (fieldId != 1) {
        if (fieldId != 2) {
          com.google.android.gms.common.internal.m0.b_2.h0(parcel, header);
        } else {
          shouldUnregisterListener = com.google.android.gms.common.internal.m0.b_2.P(parcel, header);
        }
      } else {
        sessionId = com.google.android.gms.common.internal.m0.b_2.Z(parcel, header);
      }
    }
    com.google.android.gms.common.internal.m0.b_2.N(parcel, end);
    return new ModuleInstallResponse(sessionId, shouldUnregisterListener);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ModuleInstallResponse[size];
  }
}
