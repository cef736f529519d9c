/*
 * Parcelable holding a string and a byte array plus a version field, written as ids 1, 2 and 3;
 * zzba, its CREATOR, reads them back by the same ids.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.r_2;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

public final class zzaz extends SafeParcelBase {

  public static final Parcelable.Creator<zzaz> CREATOR = new zzba();

  final int zza;

  public final String zzb;

  public final byte[] zzc;

  // The stored version is always 1, whatever is passed in.
  zzaz(int versionCode, String value, byte[] data) {
    this.zza = 1;
    this.zzb = (String)r_2.j(value);
    this.zzc = (byte[])r_2.j(data);
  }

  public zzaz(String value, byte[] data) {
    this(1, value, data);
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // All three writes must fall between beginObjectHeader and finishObjectHeader, which takes the
    // returned token.
    int header = ParcelWriter.beginObjectHeader(parcel);
    ParcelWriter.writeInt(parcel, 1, this.zza);
    ParcelWriter.writeString(parcel, 2, this.zzb, false);
    ParcelWriter.writeByteArray(parcel, 3, this.zzc, false);
    ParcelWriter.finishObjectHeader(parcel, header);
  }
}
