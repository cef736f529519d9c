/*
 * Checks the license each time the activity resumes, then either launches the Papyrus app or shows
 * one info screen for the returned LicenseStatus. The check itself runs on the IO dispatcher, and
 * the screen is chosen back on the main thread. When no user is signed in, Google sign-in goes
 * through signInLauncher. Its result signs into Firebase and re-runs the check with sign-in
 * disallowed, so a failed sign-in lands on the no-user screen instead of relaunching sign-in.
 * Retry buttons sign out of Firebase and Google, then check again with sign-in allowed.
 * Separately, onResume starts an immediate Play in-app update under request code 100, whose
 * outcome onActivityResult reports.
 */
package com.zennerix.android.papyruslicense

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.Firebase
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.analytics
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.crashlytics.crashlytics
import com.zennerix.android.papyruslicense.LicenseChecker.LicenseStatus
import com.zennerix.android.papyruslicense.LicenseChecker.LicenseStatus.ErrorStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import util.exhaustive
import app.papyrus.util.AppPackageUtils.isPapyrusInstalled
import app.papyrus.util.AppPackageUtils.isPapyrusVersionAbove40
import app.papyrus.util.AppPackageUtils.launchPapyrus
import app.papyrus.util.AppPackageUtils.openAppSettings
import app.papyrus.util.AppPackageUtils.openPapyrusStore
import app.papyrus.util.AppPackageUtils.reportError
import app.papyrus.util.AppPackageUtils.setLauncherEnabled
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

internal class MainActivity : AppCompatActivity() {

    /**
     * True from the moment a sign-in result arrives until that handler has launched its follow-up
     * check. While it is true, the RESUMED loop in onCreate skips its own check. Activity results
     * are delivered before onResume, so returning from the sign-in screen starts only the
     * handler's check, not a second one in parallel. The flag is cleared as soon as
     * checkLicense(false) has launched its coroutine, not when that check finishes.
     */
    private var signInInProgress = false

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onGoogleSignInResult(result)
        }

    /**
     * Expects date as a yyyy-MM-dd string, which is rewritten in the long date style of the
     * device's first locale. "Unknown" is shown only when parse yields null.
     */
    private fun showLicenseExpired(date: String) {
        Firebase.analytics.logEvent("show_license_expired_info", ParametersBuilder().bundle)

        setContentView(R.layout.license_expired_info)

        val defaultLocale = resources.let {
            // Takes the first configured locale and falls back to the single configuration.locale
            // when the locale list is empty.
            ConfigurationCompat.getLocales(it.configuration).get(0)
                ?: it.configuration.locale
        }
        // Locale.ROOT keeps parsing of the fixed numeric pattern independent of the device
        // language.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        val formattedDate = sdf.parse(date)?.let {
            DateFormat.getDateInstance(DateFormat.LONG, defaultLocale).format(it)
        } ?: "Unknown"

        findViewById<TextView>(R.id.expiredDateText).text = getString(
            R.string.expiredMessage,
            formattedDate,
        )

        findViewById<TextView>(R.id.expiredLinksText).apply {
            text = HtmlCompat.fromHtml(
                getString(
                    R.string.expiredLinksMessage,
                    getString(R.string.linksMessageFirstArg),
                    getString(R.string.linksMessageSecondArg),
                ),
                HtmlCompat.FROM_HTML_MODE_LEGACY,
            )
            // Without LinkMovementMethod the anchors from the HTML string render as links but do
            // nothing when tapped.
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Bound method references: each handler ignores the clicked View and acts on this
        // activity.
        findViewById<View>(R.id.uninstallButton).setOnClickListener(this::onUninstallClick)
    }

    private fun onUninstallClick(v: View) {
        openAppSettings(this)
        Firebase.analytics.logEvent("uninstall_license", ParametersBuilder().bundle)
    }

    /**
     * Reached from a Valid license when the Papyrus app is missing, or when launching it failed.
     */
    private fun showInstallSquid() {
        Firebase.analytics.logEvent("show_install_squid_info", ParametersBuilder().bundle)

        setContentView(R.layout.install_squid_info)

        findViewById<View>(R.id.installSquidButton).setOnClickListener(this::onInstallSquidClick)
    }

    private fun onInstallSquidClick(v: View) {
        openPapyrusStore(this)
        Firebase.analytics.logEvent("install_squid", ParametersBuilder().bundle)
    }

    /**
     * The invalid screen names the Firebase user's email. A null user or email is passed straight
     * into the format string.
     */
    private fun showLicenseInvalid() {
        Firebase.analytics.logEvent("show_license_invalid_info", ParametersBuilder().bundle)

        setContentView(R.layout.license_invalid_info)

        findViewById<TextView>(R.id.invalidEmailText).apply {
            val user = Firebase.auth.currentUser
            text = getString(R.string.invalidEmailMessage, user?.email)
        }

        findViewById<TextView>(R.id.invalidLinksText).apply {
            text = HtmlCompat.fromHtml(
                getString(
                    R.string.invalidLinksMessage,
                    getString(R.string.linksMessageFirstArg),
                    getString(R.string.linksMessageSecondArg),
                ),
                HtmlCompat.FROM_HTML_MODE_LEGACY,
            )
            movementMethod = LinkMovementMethod.getInstance()
        }

        findViewById<View>(R.id.retryButton).setOnClickListener(this::onLicenseInvalidRetry)
    }

    private fun onLicenseInvalidRetry(v: View) {
        // Signing out and re-checking with sign-in allowed reopens the Google account flow, so the
        // user can pick a different account.
        signOut()
    }

    private fun showNoUser() {
        Firebase.analytics.logEvent("show_no_user_info", ParametersBuilder().bundle)

        setContentView(R.layout.no_user_info)

        findViewById<View>(R.id.noUserRetryButton).setOnClickListener(this::onNoUserRetry)
    }

    private fun onNoUserRetry(v: View) {
        signOut()
    }

    private fun showUpdateSquid() {
        Firebase.analytics.logEvent("show_update_squid_info", ParametersBuilder().bundle)

        setContentView(R.layout.update_squid_info)

        findViewById<View>(R.id.updateSquidButton).setOnClickListener(this::onUpdateSquidClick)
    }

    private fun onUpdateSquidClick(v: View) {
        openPapyrusStore(this)
        Firebase.analytics.logEvent("update_squid", ParametersBuilder().bundle)
    }

    /**
     * Signs out of Firebase first, then awaits the Google client's signOut so the next
     * signInIntent does not silently reuse the cached account. The new license check starts only
     * after both sign-outs have completed.
     */
    private fun signOut() {
        lifecycleScope.launch {
            Firebase.auth.signOut()
            val client = createSignInClient(this@MainActivity)
            client.signOut().await()

            checkLicense(true)
        }
    }

    /**
     * The when has no else, so it compiles only while it covers every ErrorStatus subtype; a new
     * subtype must get a code here. showError is reached only through checkLicense's final branch,
     * after the NotSignedInError and UnreachableError branches, so codes 4 and 8 are not shown
     * along that path.
     */
    private fun errorCode(error: ErrorStatus): Int {
        return when (error) {
            is ErrorStatus.NotSignedInError -> 4
            is ErrorStatus.DatabaseError -> 5
            is ErrorStatus.NullEmailError -> 6
            is ErrorStatus.UnknownError -> 7
            is ErrorStatus.UnreachableError -> 8
        }
    }

    /**
     * Becomes the "error" parameter of the show_error_info analytics event, paired with the
     * numeric code from errorCode.
     */
    private fun errorKey(error: ErrorStatus): String {
        return when (error) {
            is ErrorStatus.NotSignedInError -> "not_signed_in"
            is ErrorStatus.DatabaseError -> "database"
            is ErrorStatus.NullEmailError -> "null_email"
            is ErrorStatus.UnreachableError -> "unreachable"
            is ErrorStatus.UnknownError -> "unknown"
        }
    }

    /**
     * @param   allowSignIn whether the Google sign in flow may be started when no user is
     *          signed in. If not, the "no user" screen is shown instead.
     */
    private fun checkLicense(allowSignIn: Boolean) {
        // Runs in lifecycleScope rather than the repeatOnLifecycle block, so pausing the activity
        // does not cancel a check already in progress.
        lifecycleScope.launch {
            val status = withContext(Dispatchers.IO) {
                LicenseChecker.checkLicense()
            }

            // Branch order matters: the specific ErrorStatus branches must come before the
            // catch-all is ErrorStatus, or they would never be reached.
            when (status) {
                is LicenseStatus.Valid -> {
                    // Trace for Valid: if the version check passes and launch succeeds, this
                    // activity finishes. If the launch fails, the error is reported and control
                    // falls through to showInstallSquid. If the version check fails but the app is
                    // installed, the update screen is shown; otherwise the install screen.
                    if (isPapyrusVersionAbove40(this@MainActivity)) {
                        if (launchPapyrus(this@MainActivity)) {
                            setLauncherEnabled(this@MainActivity, true)
                            Firebase.analytics.logEvent("squid_launched", ParametersBuilder().bundle)
                            Toast.makeText(
                                this@MainActivity,
                                R.string.squidLaunchedMessage,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            finish()
                            // Returning here skips showInstallSquid below; finish() alone would
                            // not stop the rest of this coroutine.
                            return@launch
                        } else {
                            reportError("Failed to launch Squid")
                        }
                    } else {
                        if (isPapyrusInstalled(this@MainActivity)) {
                            showUpdateSquid()
                            return@launch
                        }
                    }

                    showInstallSquid()
                }

                is LicenseStatus.Invalid -> showLicenseInvalid()

                is LicenseStatus.Expired -> showLicenseExpired(status.date)

                is ErrorStatus.NotSignedInError -> {
                    // allowSignIn is false after a sign-in attempt, on every later resume and on a
                    // recreated activity. That keeps the sign-in screen from reopening in a loop.
                    if (!allowSignIn) {
                        showNoUser()
                    } else {
                        // The loading screen stays visible while Play services may show its own
                        // dialog and until the sign-in activity opens.
                        setContentView(R.layout.loading)

                        try {
                            val googleApi = GoogleApiAvailability.getInstance()
                            // The await throws if Google Play services cannot be made available.
                            // The catch below then reports the error and falls through to the
                            // no-user screen.
                            googleApi.makeGooglePlayServicesAvailable(this@MainActivity).await()

                            Firebase.crashlytics.log("Launching Google sign in Intent")

                            val signInIntent = createSignInClient(this@MainActivity).signInIntent
                            signInLauncher.launch(signInIntent)
                            // Skips showNoUser below; the next screen is chosen once the result
                            // reaches onGoogleSignInResult.
                            return@launch
                        } catch (e: Exception) {
                            reportError("Failed to make Google Play Services available: $e")
                        }

                        showNoUser()
                    }
                }

                is ErrorStatus.UnreachableError -> showUnreachable()

                is ErrorStatus -> showError(status)
            }.exhaustive
        }
    }

    /**
     * getResult throws ApiException when Google sign-in failed or was cancelled. Firebase failures
     * are caught separately inside. In every caught case the flow still reaches
     * checkLicense(false), which shows the screen for whatever state sign-in left behind.
     */
    private fun onGoogleSignInResult(result: ActivityResult) {
        Firebase.crashlytics.log("Google sign in resultCode: ${result.resultCode}")

        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)

        signInInProgress = true

        lifecycleScope.launch {
            try {
                val account = task.getResult(ApiException::class.java)!!
                Firebase.crashlytics.log("Google sign in successful, signing into Firebase")

                // Firebase sign in
                try {
                    // The ID token exists because createSignInClient requested it with the web
                    // client id; no access token is passed.
                    val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                    Firebase.auth.signInWithCredential(credential).await()
                    Firebase.crashlytics.log("Firebase sign in successful")
                } catch (e: Exception) {
                    // Firebase sign in failed
                    Firebase.crashlytics.log("Firebase sign in failed")

                    Toast.makeText(this@MainActivity, "Sign in failed: $e", Toast.LENGTH_LONG)
                        .show()
                    reportError("Firebase sign in failed: $e")
                }
            } catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                val statusCode = e.statusCode
                Firebase.crashlytics.log("Google sign in failed: $statusCode")

                // Cancellation is still reported and toasted, only with a different message from
                // other Google sign-in failures.
                if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    val message = GoogleSignInStatusCodes.getStatusCodeString(statusCode)

                    Toast.makeText(
                        this@MainActivity,
                        "Google sign in failed: $message",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    reportError("Google sign in failed: $message")
                } else {
                    Toast.makeText(this@MainActivity, "Google sign in cancelled", Toast.LENGTH_LONG)
                        .show()
                    reportError("Google sign in cancelled")
                }

            }

            // false: if the user is still not signed in, this shows the no-user screen instead of
            // starting sign-in again.
            checkLicense(false)

            signInInProgress = false
        }
    }

    private fun showError(error: ErrorStatus) {
        val analytics = Firebase.analytics

        val params = ParametersBuilder().apply {
            param("error", errorKey(error))
        }

        analytics.logEvent("show_error_info", params.bundle)

        setContentView(R.layout.error_info)

        findViewById<TextView>(R.id.errorCodeText).apply {
            text = getString(
                R.string.errorCodeMessage,
                errorCode(error),
            )
        }

        // Retrying from an error screen signs out first, so the next attempt starts from a fresh
        // sign-in.
        findViewById<View>(R.id.retryButton).setOnClickListener(this::onErrorRetry)
    }

    private fun onErrorRetry(v: View) {
        signOut()
    }

    private fun showUnreachable() {
        Firebase.analytics.logEvent("show_unreachable_info", ParametersBuilder().bundle)

        setContentView(R.layout.unreachable_info)

        findViewById<View>(R.id.troubleshootButton).setOnClickListener(this::onTroubleshootClick)
    }

    private fun onTroubleshootClick(v: View) {
        // The analytics event is logged only if startActivity succeeded.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.troubleshootUrl))
                )
            )

            Firebase.analytics.logEvent("troubleshoot", ParametersBuilder().bundle)
        } catch (e: ActivityNotFoundException) {
            // Thrown when no installed app handles ACTION_VIEW for the troubleshoot URL. It is
            // recorded, and the user sees no message.
            Firebase.crashlytics.recordException(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 matches the request code passed to startUpdateFlowForResult in onResume.
        if (requestCode == 100) {
            // Report update flows that did not finish with RESULT_OK
            if (resultCode != RESULT_OK) {
                // For example, backing out of the update yields a result other than RESULT_OK,
                // which is reported here. Other request codes go straight to super.
                reportError("App update result code: $resultCode")
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.loading)

        setTitle(R.string.appTitle)

        lifecycleScope.launch {
            // True only for a fresh instance; after recreation (savedInstanceState present)
            // automatic sign-in is not offered.
            var isFirstRun = (savedInstanceState == null)

            // The block runs each time the lifecycle reaches RESUMED, including after returning
            // from the store, settings or update flow. Each run checks the license again.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                if (!signInInProgress) {
                    checkLicense(isFirstRun)
                }
                // Cleared even when the check was skipped because a sign-in was in progress, so
                // only the first resume can start sign-in on its own.
                isFirstRun = false
            }
        }
    }

    /**
     * Runs on every resume and asks the Play update manager again each time. An immediate update
     * takes over the screen, and its result arrives in onActivityResult.
     */
    override fun onResume() {
        super.onResume()

        // Start an immediate in-app update if one is available
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                Firebase.crashlytics.log("Immediate app update available, starting update flow")

                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    100,
                )
            }
        }
    }

    companion object {

        /**
         * In the companion so it can build a client from any Context. The same options are used
         * for both starting sign-in and signing out.
         */
        fun createSignInClient(context: Context): GoogleSignInClient {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.webClientId))
                .requestEmail()
                .build()

            return GoogleSignIn.getClient(context, gso)
        }
    }
}
