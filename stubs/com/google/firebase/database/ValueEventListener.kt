/* Stand-in for Firebase Realtime Database: the listener of a node's value. */
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    /**
     * The stub never calls this.
     */
    fun onCancelled(error: DatabaseError)
}
