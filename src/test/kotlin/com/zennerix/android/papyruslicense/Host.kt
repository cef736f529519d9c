/*
 * Holds the helpers shared by the Robolectric tests and StartApp. They build the intents the
 * Google sign-in UI hands back, wait on polls that run the main looper while app work on other
 * threads completes, and read the screen and the error reports back. The builders feed the
 * Firebase auth stub: signInResult embeds idToken, whose middle segment the stub decodes into the
 * signed-in user.
 */
package com.zennerix.android.papyruslicense

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

// The device's side, for the tests and the start: Google Play services present (with these shadows
// in @Config), what its sign-in UI returns, and waiting for the app's background work.

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    /**
     * Returns a task that is already complete, so the availability check passes at once with no
     * prompt.
     */
    @Implementation
    fun makeGooglePlayServicesAvailable(activity: Activity): Task<Void> = Tasks.forResult(null)
}

@Implements(GoogleSignInClient::class)
class ShadowGoogleSignInClient {
    /**
     * Signing out completes at once, so the code that waits on it can go on.
     */
    @Implementation
    fun signOut(): Task<Void> = Tasks.forResult(null)
}

/** A Google ID token whose claims are [email] and a subject made from it (none without one). */
fun idToken(email: String?): String {
    // With a null email the subject is uid-0, because Kotlin's hashCode of null is 0. org.json's
    // put with a null value drops the key, so the token then has no email claim.
    val claims = JSONObject().put("sub", "uid-${email.hashCode()}").put("email", email).toString()
    // The segment encoding of a JWT, and the same flags the auth stub decodes with.
    val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    // Only the middle segment is ever read; the first and last are fixed words.
    return "header.${Base64.encodeToString(claims.toByteArray(), flags)}.signature"
}

/** What the sign-in UI returns for an account with [email]. */
fun signInResult(email: String): Intent {
    // tokenId carries the same email, so the Firebase user made from it matches the Google
    // account.
    val json = JSONObject()
        .put("id", "1")
        .put("tokenId", idToken(email))
        .put("email", email)
        .put("expirationTime", "0")
        .put("obfuscatedIdentifier", "account")
        .put("grantedScopes", org.json.JSONArray())
    // The account travels in the googleSignInAccount extra, while signInFailure uses
    // googleSignInStatus instead.
    return Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(json.toString()))
}

/** What the sign-in UI returns when it fails with [statusCode]; 12501 is a cancel. */
fun signInFailure(statusCode: Int): Intent = Intent().putExtra("googleSignInStatus", Status(statusCode))

/** Runs the main looper until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    // 500 rounds of idling plus a 10 ms sleep give about five seconds before this gives up.
    repeat(500) {
        // Runs everything posted to the main looper, including callbacks that background threads
        // posted there.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The sleep gives work on other threads time to finish between rounds.
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Waits for [activity] to start an activity for a result, as the sign-in intent is started. */
fun startedForResult(activity: Activity): ShadowActivity.IntentForResult {
    // nextStartedActivityForResult removes what it returns, so each request can be taken only
    // once.
    var started: ShadowActivity.IntentForResult? = null
    waitUntil {
        started = shadowOf(activity).nextStartedActivityForResult
        started != null
    }
    return started!!
}

/** Calls [call] on another thread, as a binder call arrives, while the main looper runs. */
fun <T> onBinderThread(call: () -> T): T {
    // FutureTask keeps the result or the exception, and get rethrows a failure wrapped in
    // ExecutionException.
    val task = FutureTask(call)
    // The call runs off the test thread: if it waits for main-looper work, only waitUntil's idling
    // on this thread lets that work run.
    thread { task.run() }
    waitUntil { task.isDone }
    return task.get()
}

/** The messages of the errors reported to the crash reporting stand-in. */
fun reports(): List<String> = ShadowLog.getLogsForTag("FirebaseCrashlytics").mapNotNull { it.throwable?.message }

/** The texts of the screen's shown views in order, a button's in brackets. */
fun screenTexts(activity: Activity): List<String> {
    fun texts(view: View): List<String> = when {
        // An invisible view hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // Button is tested before TextView because a Button is also a TextView; a visible button
        // labelled Sign in gives [Sign in].
        view is Button -> listOf("[${view.text}]")
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
    // android.R.id.content is the parent of the activity's own layout.
    return texts(activity.findViewById(android.R.id.content))
}
