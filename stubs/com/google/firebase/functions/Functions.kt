// Stand-in for Cloud Functions for Firebase, here the licence server (not served): every call of a
// callable is refused, answering {"status": -1}.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

object FirebaseFunctions {
    /**
     * The name is ignored here, whereas the library calls the function of that name.
     */
    fun getHttpsCallable(name: String) = HttpsCallableReference()
}

class HttpsCallableReference internal constructor() {
    fun call(): Task<HttpsCallableResult> = Tasks.forResult(HttpsCallableResult(mapOf("status" to -1)))
}

class HttpsCallableResult internal constructor(val data: Any?)

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions
