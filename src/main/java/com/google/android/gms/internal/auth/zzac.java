package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.account.g_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e_2;
import com.google.android.gms.common.api.i_2;
import com.google.android.gms.common.api.internal.d_2;

final class zzac extends d_2 {
  final boolean zza;

  zzac(zzal owner, com.google.android.gms.common.api.a_2 api, e_2 apiClient, boolean enabled) {
    super(api, apiClient);
    this.zza = enabled;
  }

  @Override
  protected final i_2 createFailedResult(Status status) {
    return new zzaj(status);
  }

  @Override
  protected final void doExecute(com.google.android.gms.common.api.a_2.b_2 client) {
    ((g_2)((zzam)client).getService()).I(this.zza);
    ((d_2) this).setResult(new zzaj(Status.l));
  }

  /**
   * Casts to i_2 before forwarding, so any other type throws ClassCastException.
   */
  @Override
  public final void setResult(Object result) {
    super.setResult(((i_2) result));
  }
}
