// Stand-in for Firebase Analytics (not served): it writes what it is given to Logcat.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase

object FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i("FirebaseAnalytics", "user property $name = $value")
    }
}

class ParametersBuilder {
    val bundle = Bundle()

    /**
     * This stub takes string values only; the library's builder also takes numbers and bundles.
     */
    fun param(key: String, value: String) = bundle.putString(key, value)
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics
