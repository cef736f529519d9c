/*
 * Runs one license check when the service is created and lets bound clients read the result.
 * onCreate runs LicenseChecker on the IO dispatcher, completes a shared deferred with the status,
 * and tells AppPackageUtils.setLauncherEnabled whether the status is Valid. Every binder method
 * blocks its calling thread until that deferred completes, then turns the status into an integer
 * code or an email domain. Unbinding stops the service, and onDestroy cancels a check that is
 * still running.
 */
package com.zennerix.android.papyruslicense

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.zennerix.android.papyruslicense.LicenseChecker.LicenseStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.papyrus.util.AppPackageUtils

class PapyrusLicenseService : Service() {

    /**
     * Completed only by the coroutine in onCreate. Each binder call awaits it, so none can answer
     * before the check has finished.
     */
    private val job = CompletableDeferred<LicenseStatus>()

    private val scope = MainScope()

    override fun onCreate() {
        if (DEBUG) Log.d(TAG, "onCreate")
        super.onCreate()

        scope.launch {
            val result = withContext(Dispatchers.IO) { LicenseChecker.checkLicense() }
            job.complete(result)
            if (DEBUG) Log.d(TAG, "Service license check: ${result.javaClass.simpleName}")

            AppPackageUtils.setLauncherEnabled(this@PapyrusLicenseService, result is LicenseStatus.Valid)
        }
    }

    override fun onDestroy() {
        if (DEBUG) Log.d(TAG, "onDestroy")
        super.onDestroy()
        scope.cancel()
    }

    override fun onBind(intent: Intent): IBinder? {
        if (DEBUG) Log.d(TAG, "onBind: $intent")
        return LicenseBinder()
    }

    override fun onUnbind(intent: Intent): Boolean {
        if (DEBUG) Log.d(TAG, "onUnbind: $intent")
        // Returning false means onRebind is never requested. The service is destroyed once no
        // client is bound.
        stopSelf()
        return false
    }

    /**
     * Errors are checked before the item. NotSignedInError must come before the general
     * ErrorStatus branch to get 3; Invalid and other errors report and give -1. If no error, items
     * 0–2 give 0 and item 3 maps Valid to 1 and Expired to 2, so item 3 with Expired returns 2.
     * Other items report "Unknown item" and give 0.
     */
    private suspend fun checkLicense(item: Int): Int {
        val status = job.await()

        when (status) {
            LicenseStatus.ErrorStatus.NotSignedInError -> return 3
            LicenseStatus.Invalid, is LicenseStatus.ErrorStatus -> {
                AppPackageUtils.reportError("Invalid license")
                return -1
            }
            else -> {
                // Continue validation
            }
        }

        return when (item) {
            0, 1, 2 -> 0

            3 -> when (status) {
                LicenseStatus.Valid -> 1
                is LicenseStatus.Expired -> 2
                else -> 0
            }

            else -> {
                AppPackageUtils.reportError("Unknown item")
                0
            }
        }
    }

    /**
     * Labels the calling thread in debug logs. It returns "main" when the caller has the main
     * looper, and otherwise the thread's name and id.
     */
    private fun threadName(): String {
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            "main"
        }
        else {
            "${Thread.currentThread().name} ${Thread.currentThread().id}"
        }
    }

    inner class LicenseBinder : IPapyrusLicenseService.Stub() {

        override fun getStatus2(item: Int, callback: PapyrusLicenseCallback) {
            if (DEBUG) Log.d(TAG, "getStatus($item) Thread: ${threadName()}")

            // Holds the binder thread until the status is known, then calls the callback before
            // returning.
            runBlocking {
                val result = this@PapyrusLicenseService.checkLicense(item)
                callback.onLicenseChecked(result)
            }
        }

        override fun checkLicense(item: Int): Int {
            return runBlocking {
                this@PapyrusLicenseService.checkLicense(item)
            }
        }

        override fun getUserEmail(): String? {
            return runBlocking {
                // Only Valid or Expired yield a value: the domain of the signed-in user's email.
                // It is null when no user or email exists.
                when (job.await()) {
                    LicenseStatus.Valid, is LicenseStatus.Expired -> {
                        Firebase.auth.currentUser?.email?.let { email ->
                            AppPackageUtils.getEmailDomain(email)
                        }
                    }
                    else -> null
                }
            }
        }

    }

    companion object {

        private val TAG = AppPackageUtils.emptyNameOf(PapyrusLicenseService::class.java)

        private val DEBUG = false

    }

}
