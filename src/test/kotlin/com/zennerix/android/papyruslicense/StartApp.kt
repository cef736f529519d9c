/*
 * Prints rather than asserts, so a run shows the screen texts and service answers for whichever
 * email is given. It uses the same helpers and stubs as the tests, so the answers are the stubs'
 * answers.
 */
package com.zennerix.android.papyruslicense

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start (see README), with Robolectric as the device: MainActivity created and resumed as the
 * launcher does, the screen it reaches printed, then PapyrusLicenseService bound as the companion
 * app does. Given -Demail, Google Play services are present and their sign-in UI returns an account
 * with that email; without one, they are absent. Each method runs in one of the two cases.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * An empty -Demail counts as no email.
     */
    private val email: String? = System.getProperty("email")?.ifEmpty { null }

    @Test
    fun withoutEmail() {
        // Each test calls start only in its own case, so one run prints once and the other test
        // passes doing nothing.
        if (email == null) start()
    }

    /**
     * Only this case gets the Play services shadows, so only here is the sign-in UI reached.
     */
    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowGoogleSignInClient::class])
    fun withEmail() {
        if (email != null) start()
    }

    private fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        if (email != null) {
            // Takes the sign-in request that MainActivity starts and answers it with the chosen
            // account.
            val request = startedForResult(activity).intent
            println("Google sign in as $email")
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, signInResult(email))
        }
        // Waits for the first visible text, then prints what the screen shows at that moment.
        waitUntil { screenTexts(activity).isNotEmpty() }
        println("Screen \"${activity.title}\":")
        screenTexts(activity).forEach { println("  $it") }

        // A fresh service, created and bound in process, as the companion app would bind it.
        val binder = Robolectric.buildService(PapyrusLicenseService::class.java).create().get().onBind(Intent())
        val service = IPapyrusLicenseService.Stub.asInterface(binder)
        println("PapyrusLicenseService:")
        // 0..3 is inclusive, giving four checks, each made from its own thread.
        for (item in 0..3) {
            println("  checkLicense($item) = ${onBinderThread { service.checkLicense(item) }}")
        }
        println("  getUserEmail() = ${onBinderThread { service.userEmail }}")
    }
}
