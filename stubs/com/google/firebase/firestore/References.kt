// Stand-in for Cloud Firestore's references and queries (firebase-firestore is not served):
// reads and writes on the in-memory FirebaseFirestore. Only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** One document by path. */
class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    /** Replaces the whole document with [data]. */
    fun set(data: Map<String, Any?>): Task<Void> =
        db.write(path) { FirebaseFirestore.fields(null, data, false) }

    /** With [SetOptions.merge], writes only the fields in [data], nested maps field by field. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        db.write(path) { FirebaseFirestore.fields(it.takeIf { options.merge }, data, options.merge) }

    /** Sets one field (a dotted path reaches into maps); fails when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> = db.write(path) {
        if (it == null) throw FirebaseFirestoreException("NOT_FOUND: no document to update: $path")
        FirebaseFirestore.setAt(it, field.split('.'), value)
    }

    fun delete(): Task<Void> = db.write(path) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen({ it == path }, { DocumentSnapshot(this, db.read(path)) }, listener)
}

/** The documents directly under a collection path that pass every filter. */
open class Query internal constructor(
    private val db: FirebaseFirestore,
    private val path: String,
    private val filters: List<(DocumentSnapshot) -> Boolean>,
) {
    /** Documents whose [field] is greater than [value], of the same kind (numbers or strings). */
    fun whereGreaterThan(field: String, value: Any): Query =
        Query(db, path, filters + { d -> greater(d.get(field), value) })

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(db.query(path, filters)))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen({ FirebaseFirestore.parentOf(it) == path }, { QuerySnapshot(db.query(path, filters)) }, listener)

    private fun greater(a: Any?, b: Any): Boolean = when {
        a is Number && b is Number -> a.toDouble() > b.toDouble()
        a is String && b is String -> a > b
        else -> false
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path, emptyList())

/** A document as read: [data] is null when it does not exist. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    /** The value at [field] (a dotted path reaches into maps), or null. */
    fun get(field: String): Any? =
        field.split('.').fold(fields as Any?) { at, key -> (at as? Map<*, *>)?.get(key) }
}

/** A query's documents. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

/** How a set writes: [merge] keeps the fields it does not name. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
