// Stand-in for Firebase Crashlytics (not served): it writes what it is given to Logcat.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.Firebase

object FirebaseCrashlytics {
    fun log(message: String) {
        Log.i("FirebaseCrashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        // Writes to Logcat only, whereas the SDK queues a non-fatal report for upload.
        Log.w("FirebaseCrashlytics", "recorded", throwable)
    }

    fun setCustomKey(key: String, value: String) {
        Log.i("FirebaseCrashlytics", "$key = $value")
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics
