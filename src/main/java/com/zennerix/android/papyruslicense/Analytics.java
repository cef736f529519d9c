/*
 * Sends one fixed message to AppPackageUtils.reportError, which records it with a stack trace that
 * starts at this caller.
 */
package com.zennerix.android.papyruslicense;

import app.papyrus.util.AppPackageUtils;

final class Analytics {

    static final class ErrorReporter {

        /**
         * Reports a failed or cancelled Google sign in of GoogleSignInActivity.
         */
        static void reportFailure() {
            AppPackageUtils.reportError("Google sign in failed");
        }
    }
}
