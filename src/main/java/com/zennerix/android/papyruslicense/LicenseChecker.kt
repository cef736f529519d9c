/*
 * Works out the signed-in user's license state and returns it as a LicenseStatus, running each
 * check inside the SingleRunner's execute block. It first requires a current user with an email,
 * and tags analytics and crash reports with the email's domain. It then asks the
 * "getLicenseStatus" callable function. The database node under the user's uid is read only if
 * that call or its parsing throws. Database values get an extra check against the expiry date.
 */
package com.zennerix.android.papyruslicense

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.auth.auth
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.database
import com.google.firebase.functions.functions
import kotlinx.coroutines.tasks.await
import util.SingleRunner
import util.awaitSingleValue
import app.papyrus.util.AppPackageUtils.getEmailDomain
import app.papyrus.util.AppPackageUtils.reportError
import app.papyrus.util.AppPackageUtils.emptyNameOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LicenseChecker {

    private val DEBUG = false
    private val TAG = emptyNameOf(LicenseChecker::class.java)

    private val lock = SingleRunner()

    init {
        // Firebase needs persistence switched on before the database instance is used in any other
        // way, so it is done here, ahead of the getReference call in checkLicense.
        Firebase.database.setPersistenceEnabled(true)
    }

    suspend fun checkLicense(): LicenseStatus = lock.execute {
        val auth = Firebase.auth
        val user = auth.currentUser

        if (user == null) {
            return@execute LicenseStatus.ErrorStatus.NotSignedInError
        }
        val email = user.email
        if (email == null) {
            reportError("null email")
            return@execute LicenseStatus.ErrorStatus.NullEmailError
        }

        val domain = getEmailDomain(email)
        Firebase.analytics.setUserProperty("domain", domain)
        Firebase.crashlytics.setCustomKey("domain", domain)

        val licenseStatusRef: DatabaseReference = Firebase.database
            .getReference("prod/users/${user.uid}/licenseStatus")
        // Keeping this node synced keeps a local copy current, so the fallback read below can
        // still return a value when the function cannot be reached.
        licenseStatusRef.keepSynced(true)

        try {
            val result = Firebase.functions
                .getHttpsCallable("getLicenseStatus")
                .call()
                .await()

            if (DEBUG) {
                Log.d(TAG, "success: ${result?.data}")
            }

            @Suppress("UNCHECKED_CAST")
            val map = (result?.data as Map<String, Any?>?) ?: emptyMap()

            // Status 1 means valid, -2 means expired with the "expires" text, and -1 means
            // invalid. Any other code, or no code, returns UnknownError without reading the
            // database.
            return@execute when (map["status"] as Int?) {
                1 -> {
                    LicenseStatus.Valid
                }
                -2 -> {
                    LicenseStatus.Expired(map["expires"] as String)
                }
                -1 -> {
                    LicenseStatus.Invalid
                }
                else -> {
                    LicenseStatus.ErrorStatus.UnknownError
                }
            }
        } catch (t: Throwable) {
            // Any failure, including a failed cast above, is recorded and then ignored, so control
            // drops through to the database read.
            Firebase.crashlytics.recordException(t)
            if (DEBUG) {
                Log.d(TAG, "function error", t)
            }
        }

        val userSnapshot = try {
            licenseStatusRef.awaitSingleValue()
        } catch (t: Throwable) {
            Firebase.crashlytics.recordException(t)
            if (DEBUG) {
                Log.d(TAG, "database error", t)
            }
            return@execute LicenseStatus.ErrorStatus.DatabaseError
        }

        try {
            if (DEBUG) {
                Log.d(TAG, "database: $userSnapshot")
            }

            // The cached status is less trusted than the function's answer, so a status of 1 is
            // checked again against the stored expiry date.
            return@execute when (userSnapshot.child("status").getValue(Int::class.java)) {
                1 -> {
                    // Check that the expiration date hasn't passed even if the status is good
                    val expiresString = userSnapshot.child("expires").value as String
                    // The parsed date is midnight at the start of that day in the default time
                    // zone. If the expiry day is today, midnight has already passed, after(now) is
                    // false, and the result is Expired. Text that does not parse throws and ends
                    // up as DatabaseError.
                    val expiresDate = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(expiresString)
                    if (expiresDate != null) {
                        val now = Date()
                        when {
                            expiresDate.after(now) -> {
                                LicenseStatus.Valid
                            }
                            else -> {
                                LicenseStatus.Expired(expiresString)
                            }
                        }
                    } else
                        LicenseStatus.ErrorStatus.UnknownError
                }
                -2 -> {
                    LicenseStatus.Expired(userSnapshot.child("expires").value as String)
                }
                -1 -> {
                    LicenseStatus.Invalid
                }
                // A null status means the node or its status child is missing.
                null -> {
                    LicenseStatus.ErrorStatus.UnreachableError
                }
                else -> {
                    LicenseStatus.ErrorStatus.DatabaseError
                }
            }
        } catch (t: Throwable) {
            Firebase.crashlytics.recordException(t)
            if (DEBUG) {
                Log.d(TAG, "database error", t)
            }
        }

        // This line is reached only when reading the snapshot threw, for example when "expires" is
        // absent or badly formed.
        return@execute LicenseStatus.ErrorStatus.DatabaseError
    }

    /**
     * Expired keeps the expiry text exactly as the server or database gave it. The toString
     * overrides give short labels for these objects.
     */
    sealed class LicenseStatus {
        data object Valid : LicenseStatus() {
            override fun toString() = "Valid"
        }

        data object Invalid : LicenseStatus() {
            override fun toString() = "Invalid"
        }

        data class Expired(val date: String) : LicenseStatus()

        /**
         * Failures are grouped under one parent, so callers can separate them from real license
         * answers with a single type check.
         */
        sealed class ErrorStatus : LicenseStatus() {

            data object NotSignedInError : ErrorStatus() {
                override fun toString() = "NotSignedIn"
            }

            data object UnreachableError : ErrorStatus() {
                override fun toString() = "Unreachable"
            }

            data object DatabaseError : ErrorStatus() {
                override fun toString() = "Database"
            }

            data object NullEmailError : ErrorStatus() {
                override fun toString() = "NullEmail"
            }

            data object UnknownError : ErrorStatus() {
                override fun toString() = "Unknown"
            }
        }
    }
}
