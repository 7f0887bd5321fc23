/*
 * Stand-in for Firebase Realtime Database, which the package registry does not serve.
 * Only the members that the app calls, working for real in one process and in memory: a tree of
 * values under paths (lists stored as indexed children), push keys that sort by time, and value
 * listeners told of their node's new value after each write that changes it. Every client that
 * asks for the same URL shares the same tree, as phones share one remote database.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private var lastPush = 0L

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    internal fun read(path: List<String>): Any? = synchronized(this) { valueAt(root, path) }

    /** Escribe cada valor bajo base y avisa una vez a los oyentes cuyo nodo ha cambiado. */
    internal fun write(base: List<String>, values: Map<List<String>, Any?>): Task<Void?> = try {
        synchronized(this) {
            val before = root
            values.forEach { (path, value) -> root = put(root, base + path, normalize(value)) }
            listeners.toList().forEach { (path, listener) ->
                val value = valueAt(root, path)
                // Listeners run synchronously on the writing thread, inside the lock, whereas
                // Firebase delivers events later on the main thread.
                if (value != valueAt(before, path)) listener.onDataChange(DataSnapshot(DatabaseReference(this, path), value))
            }
        }
        Tasks.forResult(null)
    } catch (e: IllegalArgumentException) {
        // Unsupported values fail the returned Task here, whereas Firebase's setValue throws
        // DatabaseException instead.
        Tasks.forException(e)
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        listeners.add(path to listener)
        listener.onDataChange(DataSnapshot(DatabaseReference(this, path), valueAt(root, path)))
    }

    internal fun stopListening(listener: ValueEventListener) = synchronized(this) {
        listeners.removeAll { it.second === listener }
    }

    /** Claves crecientes: el tiempo en microsegundos, en base 36 y con ancho fijo. */
    internal fun pushKey(): String = synchronized(this) {
        // Keys are thirteen characters with no random part, unlike Firebase's twenty-character
        // push IDs.
        lastPush = maxOf(System.currentTimeMillis() * 1000, lastPush + 1)
        "-" + lastPush.toString(36).padStart(12, '0')
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = synchronized(instances) { instances.getOrPut(url) { FirebaseDatabase() } }

        internal fun valueAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { current, key -> (current as? Map<*, *>)?.get(key) }

        private fun put(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            val children = (node as? Map<*, *>)?.entries?.associate { it.key as String to it.value }?.toMutableMap() ?: mutableMapOf()
            val child = put(children[path[0]], path.drop(1), value)
            if (child == null) children.remove(path[0]) else children[path[0]] = child
            return children.ifEmpty { null }
        }

        private fun normalize(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> value.entries.mapNotNull { (k, v) -> normalize(v)?.let { k.toString() to it } }.toMap().ifEmpty { null }
            is List<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v })
            else -> throw IllegalArgumentException("Tipo no admitido: ${value::class.java.name}")
        }
    }
}
