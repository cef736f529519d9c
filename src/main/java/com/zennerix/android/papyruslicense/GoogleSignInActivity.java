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
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class GoogleSignInActivity extends AppCompatActivity {

    public static final class Companion {
        public final GoogleSignInClient getClient(Context context) {
            // Asks for an ID token for the web client ID and the account email along with the
            // default sign-in.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(context.getString(R.string.webClientId)).requestEmail().build();
            GoogleSignInClient client = GoogleSignIn.getClient(context, options);
            return client;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * MainScope runs coroutines on the main thread, which allows UI work and Toasts.
     */
    private final CoroutineScope scope = CoroutineScopeKt.MainScope();
    private static final String TAG = AppPackageUtils.emptyNameOf(GoogleSignInActivity.class);
    public static final Companion companion = new Companion(null);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String statusMessage;
        String errorMsg;
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Google sign in intent started in ActivityInitCoroutine
        if (requestCode != 1) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onActivityResult from unknown requestCode: ");
            stringBuilder.append(requestCode);
            LogUtil.log(stringBuilder.toString());
            return;
        }
        // Logged before the result is parsed, so crash reports show it even if parsing throws.
        Crashlytics.log("Google sign in resultCode: " + resultCode);
        Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // Any failed sign-in result is rethrown here as an ApiException carrying its status
            // code.
            GoogleSignInAccount account = googleSignInAccountTask.getResult(ApiException.class);
            // This NullPointerException is not an ApiException, so it escapes this handler and
            // does not close the activity.
            if (account == null) {
                throw new NullPointerException();
            }
            Crashlytics.log("Google sign in successful, signing into Firebase");
            // Runs on the activity's main scope, so onDestroy cancels it. The activity stays open
            // on success.
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FirebaseSignInCoroutine(this, account, null));
        } catch (ApiException e) {
            int statusCode = e.getStatusCode();
            Crashlytics.log("Google sign in failed: " + statusCode);
            // 12501: the user cancelled the sign in
            if (statusCode != 12501) {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("Google sign in failed: ");
                stringBuilder2.append(GoogleSignInStatusCodes.getStatusCodeString(statusCode));
                statusMessage = stringBuilder2.toString();
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, statusMessage, 1).show();
                errorMsg = statusMessage;
            } else {
                statusMessage = "Google sign in cancelled";
                Toast.makeText(this, statusMessage, 1).show();
                errorMsg = statusMessage;
            }
            LogUtil.log(errorMsg);
            Analytics.ErrorReporter.reportFailure();
            // Every failure closes the activity, and that includes a user cancel.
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
        // Cancels the init and Firebase sign-in coroutines, so none of them keeps running against
        // a destroyed activity.
        CoroutineScopeKt.cancel(this.scope, null);
    }
}
