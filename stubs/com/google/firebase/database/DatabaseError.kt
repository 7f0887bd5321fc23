/* Stand-in for Firebase Realtime Database: why a listener was cancelled. */
package com.google.firebase.database

/**
 * Only a message here; Firebase's DatabaseError also carries a code and details.
 */
class DatabaseError(val message: String)
