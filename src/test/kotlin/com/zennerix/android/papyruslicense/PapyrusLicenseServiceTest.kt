/*
 * Binds PapyrusLicenseService in process and calls it as a client app would, each call on its own
 * thread while the main looper runs. The answers come from the Firebase stubs. Without a user, a
 * check gives 3. With a signed-in user, the functions stub refuses the licence and the answer is
 * -1.
 */
package com.zennerix.android.papyruslicense

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PapyrusLicenseServiceTest {

    /**
     * There is one controller per test, and bind creates the service, so bind is called once per
     * test.
     */
    private val controller = Robolectric.buildService(PapyrusLicenseService::class.java, Intent())

    @After
    fun signOut() = Firebase.auth.signOut()

    /**
     * In process, asInterface returns the service's own binder object, so calls are not parcelled.
     */
    private fun bind(): IPapyrusLicenseService =
        IPapyrusLicenseService.Stub.asInterface(controller.create().get().onBind(Intent()))

    @Test
    fun withoutUserAnswersNotSignedInAndStopsOnUnbind() {
        val service = bind()

        // 3 is the answer to a check made while no user is signed in.
        assertEquals(3, onBinderThread { service.checkLicense(0) })
        assertNull(onBinderThread { service.userEmail })

        // Unbinding the only client makes the service stop itself.
        controller.unbind()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun refusedLicenseAnswersInvalidAndEnablesTheLauncher() {
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken("pupil@school.example"), null))
        val service = bind()

        // -1 is the status the functions stub gives every call, passed through unchanged.
        assertEquals(-1, onBinderThread { service.checkLicense(3) })
        var answer: Int? = null
        onBinderThread {
            // The callback form must give the same answer, and must have delivered it by the time
            // this call returns.
            service.getStatus2(0, object : PapyrusLicenseCallback.Stub() {
                override fun onLicenseChecked(result: Int) {
                    answer = result
                }
            })
        }
        assertEquals(-1, answer)
        // A refused licence shows no email to the client.
        assertNull(onBinderThread { service.userEmail })

        val context = RuntimeEnvironment.getApplication()
        val launcher = ComponentName(context, MainActivity::class.java)
        // After a refusal, the app's launcher entry is enabled again.
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            context.packageManager.getComponentEnabledSetting(launcher),
        )
    }
}
