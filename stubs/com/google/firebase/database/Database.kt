// Stand-in for the Firebase Realtime Database (not served): the store that the licence server
// fills. It is held in memory and nothing here writes it, so a read gives what it holds.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

object FirebaseDatabase {
    internal val root = DataSnapshot(emptyMap<String, Any?>())

    fun setPersistenceEnabled(enabled: Boolean) {}

    fun getReference(path: String) = DatabaseReference(path)
}

class DatabaseReference internal constructor(private val path: String) {
    fun keepSynced(keepSynced: Boolean) {}

    fun get(): Task<DataSnapshot> = Tasks.forResult(FirebaseDatabase.root.child(path))
}

class DataSnapshot internal constructor(val value: Any?) {
    fun child(path: String) =
        DataSnapshot(path.split('/').fold(value) { node, key -> (node as? Map<*, *>)?.get(key) })

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = value as T?
}

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase
