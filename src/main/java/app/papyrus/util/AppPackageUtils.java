/*
 * Static helpers for this app's dealings with one fixed other package: checking that it is
 * installed and its version code, launching it, opening its store page with a web fallback, and
 * enabling or disabling this app's launcher activity depending on that version. It also pulls the
 * domain out of an email address, opens this app's system page and records errors in Crashlytics.
 * The install check, version check and launch catch any Throwable and return false.
 */
package app.papyrus.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.Firebase;
import com.google.firebase.crashlytics.CrashlyticsKt;
import com.zennerix.android.papyruslicense.MainActivity;

import java.util.Locale;

public abstract class AppPackageUtils {

  public static final String getEmailDomain(String email) {
    // indexOf returns -1 when there is no '@', so the +1 makes the result the whole string.
    String domain = email.substring(email.indexOf('@') + 1);
    return domain.toLowerCase(Locale.ROOT);
  }

  /**
   * Ignores its argument and returns the empty string for any class.
   */
  public static final String emptyNameOf(Class cls) {
    return "";
  }

  public static final boolean isPapyrusInstalled(Context context) {
    try {
      // getPackageInfo throws when the package is missing, which the catch turns into false; flags
      // 0 ask for no extra data.
      context.getPackageManager().getPackageInfo("com.zennerix.android.projectpapyrus", 0);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public static final boolean isPapyrusVersionAbove40(Context context) {
    try {
      // The comparison is strict: version code 40 gives false and 41 gives true; a missing package
      // also gives false.
      return PackageInfoCompat.getLongVersionCode(context.getPackageManager()
          .getPackageInfo("com.zennerix.android.projectpapyrus", 0)) > 40L;
    } catch (Throwable e) {
      return false;
    }
  }

  public static final boolean launchPapyrus(Context context) {
    try {
      Intent launchIntent = context.getPackageManager()
          .getLaunchIntentForPackage("com.zennerix.android.projectpapyrus");
      // getLaunchIntentForPackage returns null when the package is missing or has no launcher
      // activity; throwing here sends that case to the catch, which returns false.
      if (launchIntent == null) {
        throw new NullPointerException();
      }

      launchIntent.setAction(Intent.ACTION_MAIN);
      launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(launchIntent);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public static final void openPapyrusStore(Context context) {
    try {
      // Only ActivityNotFoundException is caught, so other failures, such as a missing string
      // resource, reach the caller.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(StringIds.marketUrl)));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // No store app available: fall back to the web page.
      try {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(StringIds.webUrl)));
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webIntent);
      } catch (ActivityNotFoundException e1) {
        Toast.makeText(context, StringIds.openFailedMessage, Toast.LENGTH_SHORT).show();
      }
    }

  }

  public static final void reportError(String error) {
    Throwable throwable = new ReportedException(error);
    StackTraceElement[] stack = throwable.getStackTrace();
    // Frame 0 is this method because the exception is built here; e.g. 5 frames become 4. With 0
    // or 1 frames the trace is left as is.
    // Drop this method's own frame so the report starts at the caller.
    if (stack.length > 1) {
      final int length = stack.length - 1;
      StackTraceElement[] trimmedStack = new StackTraceElement[length];
      System.arraycopy(stack, 1, trimmedStack, 0, length);
      throwable.setStackTrace(trimmedStack);
    }

    CrashlyticsKt.getCrashlytics(Firebase.INSTANCE).recordException(throwable);
  }

  public static final void openAppSettings(Context context) {
    try {
        // Below API 28 the intent uses ACTION_DELETE and from API 28 the app details settings
        // action, both aimed at this package through a package: URI; any Exception is swallowed.
        String action = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? Intent.ACTION_DELETE : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        context.startActivity(new Intent(action, Uri.parse("package:" + context.getPackageName())));
    } catch (Exception e) {
    }
  }

  /**
   * DONT_KILL_APP keeps changing the component from stopping the app.
   */
  public static final void setLauncherEnabled(Context context, boolean enabled) {
    // True only when enabled is true and the other package's version code exceeds 40; then the
    // activity is disabled, otherwise it is enabled, so passing false always enables it.
    boolean disable = enabled && isPapyrusVersionAbove40(context);
    ComponentName name = new ComponentName(context, MainActivity.class);
    context.getPackageManager().setComponentEnabledSetting(name,
        disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }
}
