/* Stand-in for Firebase Realtime Database: an unchanging copy of one node of the tree. */
package com.google.firebase.database

/**
 * Indexed children stay a Map here, where Firebase's getValue may give a List.
 */
class DataSnapshot internal constructor(val ref: DatabaseReference, val value: Any?) {
    val key: String? get() = ref.key

    /** Los índices numéricos van primero y en orden numérico; las demás claves, en orden alfabético. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.keys?.map { it as String }
            ?.sortedWith(compareBy<String>({ !it.all(Char::isDigit) }, { if (it.all(Char::isDigit)) it.toBigInteger() else null }, { it }))
            ?.map { child(it) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val childRef = ref.child(path)
        return DataSnapshot(childRef, FirebaseDatabase.valueAt(value, path.split('/').filter { it.isNotEmpty() }))
    }
}
