/*
 * Runs MainActivity from launch to the screen it settles on, for each account state: no user, a
 * user without email, a user whose licence is refused, and a fresh Google sign in. The Firebase
 * stubs decide the outcome: auth users come from idToken's claims, and the functions stub refuses
 * every licence. Without the Play services shadows, a launch with no user ends on the no-user
 * screen. The sign-in tests add the shadows to reach the Google sign-in UI.
 */
package com.zennerix.android.papyruslicense

import android.app.Activity
import android.widget.TextView
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun signOut() = Firebase.auth.signOut()

    /**
     * The stub sets the user before returning, so the task is not awaited and the next launch
     * already sees that user.
     */
    private fun signIn(email: String?) {
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken(email), null))
    }

    /**
     * Runs create, start and resume as a real launch does, but the expected screen is not there
     * yet when this returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Polls because the views of the expected screen appear only after setup has returned.
     */
    private fun MainActivity.waitForView(id: Int) = waitUntil { findViewById<android.view.View>(id) != null }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun noUserWithoutPlayServicesShowsNoUserScreen() {
        val activity = launch()
        activity.waitForView(R.id.noUserRetryButton)
        // The no-user screen shows one visible text, its sign-in button.
        assertEquals(listOf("[Sign in]"), screenTexts(activity))
    }

    @Test
    fun userWithoutEmailShowsErrorCode6() {
        // Signs in with a token that has no email claim.
        signIn(null)
        val activity = launch()
        activity.waitForView(R.id.errorCodeText)
        // A user without an email ends in error 6.
        assertEquals("The license could not be checked (error 6).", activity.text(R.id.errorCodeText))
    }

    @Test
    fun refusedLicenseShowsInvalidScreenWithEmail() {
        // The mixed case is kept: the screen shows the email as given, not lower-cased.
        signIn("pupil@School.example")
        val activity = launch()
        activity.waitForView(R.id.invalidEmailText)
        assertEquals("No license was found for pupil@School.example.", activity.text(R.id.invalidEmailText))
        // The refusal comes from the functions stub, which answers status -1 to every call.
        assertTrue(activity.text(R.id.invalidLinksText).contains("the store"))
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowGoogleSignInClient::class])
    fun signInGoesThroughFirebaseToTheLicenceAnswer() {
        val activity = launch()
        // With the Play services shadows, a launch with no user goes on to the Google sign-in UI.
        val request = waitForSignInRequest(activity)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, signInResult("teacher@school.example"))

        activity.waitForView(R.id.invalidEmailText)
        // The account's token made the Firebase user, and only then was the licence check refused.
        assertEquals("teacher@school.example", Firebase.auth.currentUser?.email)
        assertEquals("No license was found for teacher@school.example.", activity.text(R.id.invalidEmailText))
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowGoogleSignInClient::class])
    fun cancelledSignInShowsNoUserScreen() {
        val activity = launch()
        val request = waitForSignInRequest(activity)
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, signInFailure(12501))

        activity.waitForView(R.id.noUserRetryButton)
        assertEquals("Google sign in cancelled", ShadowToast.getTextOfLatestToast())
        // MainActivity reports a cancel under its own message, whereas GoogleSignInActivity
        // reports Google sign in failed.
        assertTrue(reports().contains("Google sign in cancelled"))
        // A cancel never reaches Firebase, so no user is set.
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowGoogleSignInClient::class])
    fun retrySignsOutAndStartsSignInAgain() {
        signIn("pupil@school.example")
        val activity = launch()
        activity.waitForView(R.id.retryButton)

        // Retry has to sign out of Firebase and then request a new Google sign in.
        activity.findViewById<android.view.View>(R.id.retryButton).performClick()

        waitForSignInRequest(activity)
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun failedAppUpdateIsReported() {
        val activity = launch()
        // Request code 100 with RESULT_CANCELED, whose value is 0, is reported as App update
        // result code: 0.
        shadowOf(activity).callOnActivityResult(100, Activity.RESULT_CANCELED, null)

        assertTrue(reports().contains("App update result code: 0"))
    }

    /**
     * Also checks that the started intent targets Google's SignInHubActivity and not another
     * activity started for a result.
     */
    private fun waitForSignInRequest(activity: MainActivity): android.content.Intent {
        val started = startedForResult(activity).intent
        assertEquals(SignInHubActivity::class.java.name, started.component?.className)
        return started
    }
}
