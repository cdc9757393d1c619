/*
 * Decodes a ModuleInstallIntentResponse from a Parcel, reading tagged fields up to the end offset
 * from validateObjectHeader. Only id 1 is understood, and every other id is skipped.
 */
package com.google.android.gms.common.modules;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleInstallIntentResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
    // This stays null if field 1 never appears, giving a response whose getPendingIntent returns
    // null.
    PendingIntent pendingIntent = null;
    while (parcel.dataPosition() < end) {
      int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
      if (com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header) != 1) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        pendingIntent = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
      }
    }
    // This runs after the loop so the read position is checked against the object's end before the
    // instance is built.
    com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
    return new ModuleInstallIntentResponse(pendingIntent);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ModuleInstallIntentResponse[size];
  }
}
