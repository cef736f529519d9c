/*
 * Rebuilds a zzaz by reading field headers up to the end offset and assigning version, string or
 * byte array by id.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class zzba implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    String value = null;
    int end = ParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    byte[] data = null;
    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readHeader(parcel);
      int fieldId = ParcelReader.getFieldId(header);
      // Ids other than 1 to 3 are skipped; a missing field 2 or 3 leaves value or data null, which
      // is then handed to the zzaz constructor, and a repeated id keeps its last value.
      if (fieldId != 1) {
        if (fieldId != 2) {
          if (fieldId != 3) {
            ParcelReader.skipUnknownField(parcel, header);
            continue;
          }
          data = ParcelReader.createByteArray(parcel, header);
          continue;
        }
        value = ParcelReader.createString(parcel, header);
        continue;
      }
      versionCode = ParcelReader.readInt(parcel, header);
    }
    ParcelReader.ensureAtEnd(parcel, end);
    return new zzaz(versionCode, value, data);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzaz[size];
  }
}
