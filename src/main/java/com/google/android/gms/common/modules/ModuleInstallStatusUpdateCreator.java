/*
 * Decodes a ModuleInstallStatusUpdate from a Parcel by walking tagged fields up to the end offset
 * from validateObjectHeader and dispatching on ids 1 to 5 in any order, skipping any other id. The
 * collected values go through the public constructor, which derives ProgressInfo from the two byte
 * counts.
 */
package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
    // Both counts start as null, so if field 3 or field 4 is missing, the resulting update has no
    // ProgressInfo.
    Long bytesDownloaded = null;
    Long totalBytesToDownload = null;
    // Int fields default to 0 when absent, which for installState means PENDING.
    int sessionId = 0;
    int errorCode = 0;
    int installState = 0;
    while (parcel.dataPosition() < end) {
      int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
      int fieldId = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          if (fieldId != 3) {
            if (fieldId != 4) {
              if (fieldId != 5) {
                com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
              } else {
                errorCode = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
              }
            } else {
              totalBytesToDownload = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readLongObject(parcel, header);
            }
          } else {
            bytesDownloaded = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readLongObject(parcel, header);
          }
        } else {
          installState = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
        }
      } else {
        sessionId = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
      }
    }
    // Verifies the read position against end before the constructor runs.
    com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
    return new ModuleInstallStatusUpdate(sessionId, installState, bytesDownloaded, totalBytesToDownload, errorCode);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ModuleInstallStatusUpdate[size];
  }
}
