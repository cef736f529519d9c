/*
 * Plays out GoogleSignInActivity's two outcomes by delivering a faked sign-in result to the
 * activity's shadow, using Host.kt's waits so the activity's coroutines can run. Firebase auth is
 * the in-memory stub, whose user outlives a test, hence the sign out after each test.
 */
package com.zennerix.android.papyruslicense

import android.app.Activity
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GoogleSignInActivityTest {

    @After
    fun signOut() = Firebase.auth.signOut()

    private fun startSignIn(): Pair<GoogleSignInActivity, android.content.Intent> {
        // setup runs create, start and resume, and the sign-in request may come only after it
        // returns, so it is waited for.
        val activity = Robolectric.buildActivity(GoogleSignInActivity::class.java).setup().get()
        val request = startedForResult(activity)
        // Pins the request code that ActivityInitCoroutine uses.
        assertEquals(1, request.requestCode)
        return activity to request.intent
    }

    @Test
    fun cancelledSignInToastsAndFinishes() {
        val (activity, intent) = startSignIn()
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, signInFailure(12501))

        assertEquals("Google sign in cancelled", ShadowToast.getTextOfLatestToast())
        // A cancel is reported once, under the generic failure message rather than the toast's
        // text.
        assertEquals("Google sign in failed", reports().single())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accountSignsIntoFirebaseAndStaysOpen() {
        val (activity, intent) = startSignIn()
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, signInResult("teacher@school.example"))

        // The Firebase step finishes some time after the result is delivered, so the test polls
        // for the user.
        waitUntil { Firebase.auth.currentUser != null }
        assertEquals("teacher@school.example", Firebase.auth.currentUser?.email)
        assertFalse(activity.isFinishing)
    }
}
