/*
 * Request that hands a zzaf built on itself and the stored Account to Q on the client's service
 * and sets no result in doExecute; createFailedResult wraps the status in a zzak.
 */
package com.google.android.gms.internal.auth;

import android.accounts.Account;

import com.google.android.gms.auth.account.g_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e_2;
import com.google.android.gms.common.api.i_2;
import com.google.android.gms.common.api.internal.d_2;

final class zzag extends d_2 {
  final Account zza;

  zzag(zzal owner, com.google.android.gms.common.api.a_2 api, e_2 apiClient, Account account) {
    super(api, apiClient);
    this.zza = account;
  }

  @Override
  protected final i_2 createFailedResult(Status status) {
    return new zzak(status);
  }

  @Override
  protected final void doExecute(com.google.android.gms.common.api.a_2.b_2 client) {
    ((g_2)((zzam)client).getService()).Q(new zzaf(this), zza);
  }

  /**
   * Narrows the argument to i_2, so any other type throws ClassCastException.
   */
  @Override
  public final void setResult(Object result) {
    super.setResult(((i_2) result));
  }
}
