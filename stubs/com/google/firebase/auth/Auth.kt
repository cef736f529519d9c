// Stand-in for Firebase Authentication, a sign-in service (not served): signing in with a Google
// credential makes the current user from the claims of its ID token; nothing is sent anywhere.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import org.json.JSONObject

class AuthCredential internal constructor(val idToken: String?)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseUser(val uid: String?, val email: String?)

object FirebaseAuth {
    var currentUser: FirebaseUser? = null
        private set

    /** Fails for a missing or unreadable token; else the token's "sub" and "email" make the user. */
    fun signInWithCredential(credential: AuthCredential): Task<FirebaseUser> = try {
        val payload = credential.idToken!!.split('.')[1]
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val claims = JSONObject(String(Base64.decode(payload, flags)))
        val claim = { name: String -> if (claims.isNull(name)) null else claims.getString(name) }
        // The stub sets the user at once and returns a finished Task<FirebaseUser>. The library
        // completes later, after a server round trip, and yields an AuthResult.
        currentUser = FirebaseUser(claim("sub"), claim("email"))
        Tasks.forResult(currentUser)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() {
        currentUser = null
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth
