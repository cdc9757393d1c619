/*
 * Reports the progress of a scheduled module install: a session id, an InstallState code, optional
 * downloaded and total byte counts, and an error code. The byte counts travel through a Parcel as
 * nullable Long fields 3 and 4, while the derived ProgressInfo is never written; the constructor
 * rebuilds it, including when ModuleInstallStatusUpdateCreator decodes a parcel. Field ids 1 to 5
 * must agree between the annotations, writeToParcel and the creator.
 */
package com.google.android.gms.common.modules;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** ModuleInstallStatusUpdate contains information about scheduled API installations. */
@com.google.android.gms.common.internal.safeparcel.SafeParcelable.Class(creator = "ModuleInstallStatusUpdateCreator")
public class ModuleInstallStatusUpdate extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {

  /** Install state codes. */
  @Retention(RetentionPolicy.CLASS)
  public @interface InstallState {
    /**
     * State codes run from 0 to 7, and a parcel lacking field 2 decodes as 0, PENDING.
     */
    int PENDING = 0;
    int DOWNLOADING = 1;
    int DOWNLOADED = 2;
    int INSTALLING = 3;
    int INSTALLED = 4;
    int FAILED = 5;
    int CANCELED = 6;
    int REQUIRES_CONFIRMATION = 7;
  }

  /**
   * Information about the progress of an API install.
   */
  public static class ProgressInfo {
    /**
     * The status-update constructor builds this only when the total is non-null and non-zero, so
     * checkNotZero does not trip on that path; bytesDownloaded is stored as given, with no range
     * check against the total.
     */
    ProgressInfo(long bytesDownloaded, long totalBytesToDownload) {
      Preconditions.checkNotZero(totalBytesToDownload);
      this.bytesDownloaded = bytesDownloaded;
      this.totalBytesToDownload = totalBytesToDownload;
    }

    /** Returns the number of bytes downloaded so far for the module. */
    public long getBytesDownloaded() {
      return bytesDownloaded;
    }

    /** Returns the total number of bytes to download for the module. */
    public long getTotalBytesToDownload() {
      return totalBytesToDownload;
    }

    private final long bytesDownloaded;
    private final long totalBytesToDownload;
  }

  @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getSessionId", id = 1)
  private final int sessionId;

  @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getInstallState", id = 2)
  @InstallState
  private final int installState;

  /**
   * Null means the count was not reported, and the creator starts both Long fields at null, so an
   * absent field 3 or 4 comes back as null.
   */
  @Nullable
  @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getBytesDownloaded", id = 3)
  private final Long bytesDownloaded;

  @Nullable
  @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getTotalBytesToDownload", id = 4)
  private final Long totalBytesToDownload;

  /**
   * The error code is carried independently of installState, and the creator defaults it to 0.
   */
  @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Field(getter = "getErrorCode", id = 5)
  private final int errorCode;

  /**
   * This is not a parcel field; the constructor derives it from the two byte counts.
   */
  private final @Nullable ProgressInfo progressInfo;

  @InstallState
  public int getInstallState() {
    return installState;
  }

  /**
   * Returns the error code of this update.
   */
  public int getErrorCode() {
    return errorCode;
  }

  public @Nullable ProgressInfo getProgressInfo() {
    return progressInfo;
  }

  @com.google.android.gms.common.annotation.KeepForSdk
  @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Constructor
  public ModuleInstallStatusUpdate(
      @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 1) int sessionId,
      @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 2) @InstallState int installState,
      @Nullable @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 3) Long bytesDownloaded,
      @Nullable @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 4) Long totalBytesToDownload,
      @com.google.android.gms.common.internal.safeparcel.SafeParcelable.Param(id = 5) int errorCode) {
    this.sessionId = sessionId;
    this.installState = installState;
    this.bytesDownloaded = bytesDownloaded;
    this.totalBytesToDownload = totalBytesToDownload;
    this.errorCode = errorCode;
    // ProgressInfo is made only when both counts are present and the total is non-zero. For
    // example, bytes 500 and total 2000 give ProgressInfo(500, 2000), while a total of 0 or a null
    // count gives null, so callers of getProgressInfo must handle null.
    this.progressInfo =
        (bytesDownloaded == null
                    || totalBytesToDownload == null
                    || totalBytesToDownload.longValue() == 0L
                ? null
                : (new ProgressInfo(
                    bytesDownloaded.longValue(), totalBytesToDownload.longValue())));
  }

  /**
   * Returns the session id of this installation session.
   */
  public int getSessionId() {
    return sessionId;
  }

  @NonNull
  public static final Parcelable.Creator<ModuleInstallStatusUpdate> CREATOR =
      new ModuleInstallStatusUpdateCreator();

  @Override
  public void writeToParcel(@NonNull Parcel out, int flags) {
    int start = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(out);
    com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(out, 1, getSessionId());
    com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(out, 2, getInstallState());
    // The boxed Long fields are written instead of progressInfo, and the receiving constructor
    // derives ProgressInfo again from them.
    com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeLongObject(out, 3, bytesDownloaded, false);
    com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeLongObject(out, 4, totalBytesToDownload, false);
    com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(out, 5, getErrorCode());
    com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
  }
}
