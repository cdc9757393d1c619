/*
 * Rebuilds a LatLngBounds from a parcel by looping over field headers until parcel.dataPosition()
 * reaches the end value from b_2.i0, keeping the LatLng read for field ids 2 and 3, then passing
 * both to the LatLngBounds constructor.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.m0.b_2;

public final class l1 implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = b_2.i0(parcel);
    // Both corners start null, so a parcel without field 2 or field 3 passes null for that corner;
    // if an id repeats, the last value read wins.
    LatLng secondCorner = null;
    LatLng firstCorner = null;
    // Field 2 holds the first corner, field 3 the second; unknown fields are skipped.
    while (parcel.dataPosition() < end) {
      int header = b_2.X(parcel);
      int fieldId = b_2.O(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          b_2.h0(parcel, header);
        } else {
          secondCorner = b_2.C(parcel, header, LatLng.CREATOR);
        }
      } else {
        firstCorner = b_2.C(parcel, header, LatLng.CREATOR);
      }
    }
    b_2.N(parcel, end);
    return new LatLngBounds(firstCorner, secondCorner);
  }

  @Override
  public final Object[] newArray(int size) {
    return new LatLngBounds[size];
  }
}
