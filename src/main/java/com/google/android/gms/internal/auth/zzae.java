/*
 * Request that passes a zzad built on itself, together with the stored string, to O on the
 * client's service; doExecute sets no result itself. createFailedResult wraps the given status in
 * a zzai with a null second argument.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.account.g_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e_2;
import com.google.android.gms.common.api.i_2;
import com.google.android.gms.common.api.internal.d_2;

final class zzae extends d_2 {
  final String zza;

  zzae(zzal owner, com.google.android.gms.common.api.a_2 api, e_2 apiClient, String value) {
    super(api, apiClient);
    this.zza = value;
  }

  @Override
  protected final i_2 createFailedResult(Status status) {
    return new zzai(status, null);
  }

  @Override
  protected final void doExecute(com.google.android.gms.common.api.a_2.b_2 client) {
    ((g_2)((zzam)client).getService()).O(new zzad(this), zza);
  }

  @Override
  public final void setResult(Object result) {
    super.setResult(((i_2) result));
  }
}
