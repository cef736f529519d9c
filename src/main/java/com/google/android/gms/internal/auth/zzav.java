/*
 * Parcelable holder for a string and an int plus a version field, written as field 1 version, 2
 * string and 3 number; its CREATOR, a zzaw, reads them back by the same ids.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.r_2;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

public final class zzav extends SafeParcelBase {

  public static final Parcelable.Creator<zzav> CREATOR = new zzaw();

  final int zza;

  public final String zzb;

  public final int zzc;

  // The stored version is always 1, whatever is passed in.
  zzav(int versionCode, String value, int number) {
    this.zza = 1;
    this.zzb = (String)r_2.j(value);
    this.zzc = number;
  }

  public zzav(String value, int number) {
    this(1, value, number);
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Every field write must fall between beginObjectHeader and finishObjectHeader, which takes
    // the returned token.
    int header = ParcelWriter.beginObjectHeader(parcel);
    ParcelWriter.writeInt(parcel, 1, this.zza);
    ParcelWriter.writeString(parcel, 2, this.zzb, false);
    ParcelWriter.writeInt(parcel, 3, zzc);
    ParcelWriter.finishObjectHeader(parcel, header);
  }
}
