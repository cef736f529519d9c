/*
 * Logs at debug level under one fixed tag, so filtering Logcat by that tag shows every message.
 */
package com.zennerix.android.papyruslicense;

import android.util.Log;

/**
 * Writes GoogleSignInActivity's messages to Logcat.
 */
final class LogUtil {

    static void log(String message) {
        Log.d("GoogleSignInActivity", message);
    }
}
