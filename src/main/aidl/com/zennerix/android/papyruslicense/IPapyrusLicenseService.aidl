package com.zennerix.android.papyruslicense;

import com.zennerix.android.papyruslicense.PapyrusLicenseCallback;

interface IPapyrusLicenseService {
    void getStatus2(int item, PapyrusLicenseCallback callback);

    int checkLicense(int item);

    String getUserEmail();
}
