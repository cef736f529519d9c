package util

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Makes a `when` used as a statement exhaustive: the compiler then requires every branch.
 */
val <T> T.exhaustive: T
    get() = this

/**
 * Reads the reference's value once; a failed read throws its error.
 */
suspend fun DatabaseReference.awaitSingleValue(): DataSnapshot = get().await()
