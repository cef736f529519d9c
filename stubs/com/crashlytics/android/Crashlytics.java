// Stand-in for the older Crashlytics SDK (not served): it writes what it is given to Logcat.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

  public static void log(String message) {
    // Writes to Logcat only, unlike the SDK, which keeps the message for the next crash report.
    Log.i("Crashlytics", message);
  }
}
