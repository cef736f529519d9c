/*
 * Holds two suspend steps of the Google sign-in screen as objects of type suspend (CoroutineScope)
 * -> Unit, so Java code can build them and hand them to a coroutine builder. The first opens the
 * Google sign-in UI. The account that comes back is what the second step needs: it trades the
 * account's ID token for a Firebase session. An exception in the second step is logged, shown and
 * reported there, not rethrown.
 */
package com.zennerix.android.papyruslicense

import android.widget.Toast
import app.papyrus.util.AppPackageUtils
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.Continuation

/**
 * GoogleSignInActivity's first step: starts the Google sign in intent with request code 1, whose
 * result comes back to its onActivityResult. The continuation that Java passes is not used.
 */
class ActivityInitCoroutine(
    private val activity: GoogleSignInActivity,
    continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val signInIntent = GoogleSignInActivity.companion.getClient(activity).signInIntent
        // The screen's test expects request code 1 back, so change both together.
        activity.startActivityForResult(signInIntent, 1)
    }
}

/**
 * Signs into Firebase with the Google account's ID token, as MainActivity does. The activity stays
 * open either way.
 */
class FirebaseSignInCoroutine(
    private val activity: GoogleSignInActivity,
    private val account: GoogleSignInAccount,
    continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val credential = GoogleAuthProvider.getCredential(account.idToken, null)
            // await suspends until the task ends and rethrows its failure, so a refused credential
            // reaches the catch below.
            Firebase.auth.signInWithCredential(credential).await()
            Crashlytics.log("Firebase sign in successful")
        } catch (e: Exception) {
            Crashlytics.log("Firebase sign in failed")

            Toast.makeText(activity, "Sign in failed: $e", Toast.LENGTH_LONG).show()
            AppPackageUtils.reportError("Firebase sign in failed: $e")
        }
    }
}
