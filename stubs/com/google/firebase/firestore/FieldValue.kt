// Stand-in for Cloud Firestore's field transforms (firebase-firestore is not served): each is
// applied to the field's stored value when written. Only the members the app calls.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** A value worked out from the field's current value at the write. */
abstract class FieldValue internal constructor() {
    internal abstract fun applyTo(old: Any?): Any?

    companion object {
        /** Adds each element not already in the array; a field that is no array becomes one. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = object : FieldValue() {
            override fun applyTo(old: Any?): Any? {
                val out = (old as? List<*>).orEmpty().toMutableList()
                for (e in elements) FirebaseFirestore.resolve(null, e, false).let { if (it !in out) out += it }
                return out
            }
        }

        /** Drops every copy of each element; a field that is no array becomes an empty one. */
        @JvmStatic
        fun arrayRemove(vararg elements: Any?): FieldValue = object : FieldValue() {
            override fun applyTo(old: Any?): Any? {
                val gone = elements.map { FirebaseFirestore.resolve(null, it, false) }
                return (old as? List<*>).orEmpty().filter { it !in gone }
            }
        }

        /** The time of the write. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            override fun applyTo(old: Any?): Any? = Timestamp.now()
        }
    }
}
