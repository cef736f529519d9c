/*
 * Parcelable holding one string and a version field, which writeToParcel emits as field ids 1 and
 * 2; zzay, its CREATOR, reads the same ids.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.r_2;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

public final class zzax extends SafeParcelBase {

  public static final Parcelable.Creator<zzax> CREATOR = new zzay();

  final int zza;

  public final String zzb;

  // The stored version is always 1, whatever is passed in.
  zzax(int versionCode, String value) {
    this.zza = 1;
    this.zzb = (String)r_2.j(value);
  }

  public zzax(String value) {
    this(1, value);
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Field writes must come after beginObjectHeader and before finishObjectHeader gets its token;
    // their order among themselves does not matter, since the reader dispatches by id.
    int header = ParcelWriter.beginObjectHeader(parcel);
    ParcelWriter.writeInt(parcel, 1, this.zza);
    ParcelWriter.writeString(parcel, 2, this.zzb, false);
    ParcelWriter.finishObjectHeader(parcel, header);
  }
}
