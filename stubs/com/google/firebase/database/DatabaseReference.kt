/* Stand-in for Firebase Realtime Database: a path in the in-memory tree of FirebaseDatabase. */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun push(): DatabaseReference = child(database.pushKey())

    fun setValue(value: Any?): Task<Void?> = database.write(path, mapOf(emptyList<String>() to value))

    fun updateChildren(update: Map<String, Any?>): Task<Void?> =
        database.write(path, update.mapKeys { (k, _) -> k.split('/').filter { it.isNotEmpty() } })

    fun removeValue(): Task<Void?> = setValue(null)

    /**
     * Completes at once from memory, unlike Firebase's server fetch.
     */
    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(this, database.read(path)))

    /**
     * Fires the first onDataChange synchronously, where Firebase calls back later on the main
     * thread.
     */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.stopListening(listener)
    }
}
