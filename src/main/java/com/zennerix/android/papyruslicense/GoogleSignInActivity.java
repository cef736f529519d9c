/*
 * Runs a Google sign-in flow inside an activity. onCreate sets the layout and launches an
 * initialization coroutine on a main-thread scope, and the sign-in result comes back through
 * onActivityResult. A successful result yields a GoogleSignInAccount, which is handed to a
 * Firebase sign-in coroutine on the same scope. A failure shows a toast, logs and reports it, and
 * finishes the activity. Both coroutines share one scope, which is cancelled in onDestroy.
 */
package com.zennerix.android.papyruslicense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import app.papyrus.util.AppPackageUtils;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class GoogleSignInActivity extends AppCompatActivity {

    public static final class Companion {
        /**
         * Builds a client whose sign-in requests an ID token for the web client id held in string
         * resources, plus the user's email.
         */
        public final GoogleSignInClient getClient(Context context) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(context.getString(R.string.webClientId)).requestEmail().build();
            return GoogleSignIn.getClient(context, options);
        }

        private Companion() {
        }
    }

    /**
     * MainScope dispatches on the main thread, so both coroutines can touch the activity directly.
     */
    private final CoroutineScope scope = CoroutineScopeKt.MainScope();
    private static final String TAG = AppPackageUtils.emptyNameOf(GoogleSignInActivity.class);
    public static final Companion companion = new Companion();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Google sign in intent started in ActivityInitCoroutine
        if (requestCode != 1) {
            // Other request codes are only logged; the activity stays open.
            LogUtil.log("onActivityResult from unknown requestCode: " + requestCode);
            return;
        }
        Crashlytics.log("Google sign in resultCode: " + resultCode);
        Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult rethrows a failed sign-in as ApiException carrying the status code handled
            // below.
            GoogleSignInAccount account = googleSignInAccountTask.getResult(ApiException.class);
            // A null account is raised as a NullPointerException, which this catch does not
            // handle, so it leaves onActivityResult.
            if (account == null) {
                throw new NullPointerException();
            }
            Crashlytics.log("Google sign in successful, signing into Firebase");
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FirebaseSignInCoroutine(this, account, null));
        } catch (ApiException e) {
            int statusCode = e.getStatusCode();
            Crashlytics.log("Google sign in failed: " + statusCode);
            String statusMessage;
            // Cancellation gets a short fixed message; any other status is shown with its readable
            // status code name.
            if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                statusMessage = "Google sign in failed: " + GoogleSignInStatusCodes.getStatusCodeString(statusCode);
            } else {
                statusMessage = "Google sign in cancelled";
            }
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
            LogUtil.log(statusMessage);
            Analytics.ErrorReporter.reportFailure();
            // Every ApiException closes the activity, including a user cancel.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_sign_in);
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ActivityInitCoroutine(this, null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with no cause stops any coroutine still running from onCreate or
        // onActivityResult.
        CoroutineScopeKt.cancel(this.scope, null);
    }
}
