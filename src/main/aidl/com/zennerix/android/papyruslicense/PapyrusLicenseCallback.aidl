package com.zennerix.android.papyruslicense;

interface PapyrusLicenseCallback {
    void onLicenseChecked(int result);
}
