// Stand-in for Cloud Firestore (firebase-firestore is not served): one in-memory database per
// process, documents kept by path, with merge, field transforms, queries and live listeners.
// Only the members the app calls.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

/** The database: every document by its full path ("users/u1/alerts/a1"), and who listens. */
class FirebaseFirestore private constructor() {
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watches = CopyOnWriteArrayList<Watch<*>>()

    fun document(path: String): DocumentReference = DocumentReference(this, path)

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    /** The documents directly in [collection] that pass [filters], ordered by id. */
    internal fun query(collection: String, filters: List<(DocumentSnapshot) -> Boolean>): List<DocumentSnapshot> =
        synchronized(this) {
            docs.entries.filter { parentOf(it.key) == collection }
                .map { DocumentSnapshot(document(it.key), it.value) }
                .filter { d -> filters.all { it(d) } }
        }

    /**
     * Writes one document: [change] gets its fields (null when missing) and gives the new ones
     * (null deletes it). Listeners covering the document hear of a real change.
     */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        val result = runCatching {
            synchronized(this) {
                val old = docs[path]
                val new = change(old)
                if (new == null) docs.remove(path) else docs[path] = new
                if (new != old) watches.filter { it.covers(path) }.forEach { it.fire() }
            }
        }
        return result.fold({ Tasks.forResult<Void>(null) }, { Tasks.forException(it as Exception) })
    }

    internal fun <T> listen(covers: (String) -> Boolean, read: () -> T, listener: EventListener<T>): ListenerRegistration =
        synchronized(this) { Watch(covers, read, listener).also { watches += it; it.fire() } }

    /**
     * One snapshot listener. Like the real SDK, snapshots reach it on the main thread: each is
     * taken at the write and posted to the main looper; none arrive after [remove].
     */
    private inner class Watch<T>(
        val covers: (String) -> Boolean,
        val read: () -> T,
        val listener: EventListener<T>,
    ) : ListenerRegistration {
        @Volatile private var live = true

        fun fire() {
            val value = read()
            Handler(Looper.getMainLooper()).post { if (live) listener.onEvent(value, null) }
        }

        override fun remove() {
            live = false
            watches.remove(this)
        }
    }

    companion object {
        private val database by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = database

        internal fun parentOf(path: String): String = path.substringBeforeLast('/', "")

        /**
         * The stored form of [new] written over [old]: transforms applied, maps merged field by
         * field when [merge], whole numbers kept as Long and decimals as Double as Firestore does.
         */
        internal fun resolve(old: Any?, new: Any?, merge: Boolean): Any? = when (new) {
            is FieldValue -> new.applyTo(old)
            is Map<*, *> -> fields(if (merge) old as? Map<*, *> else null, new, merge)
            is List<*> -> new.map { resolve(null, it, false) }
            is Int, is Long, is Short, is Byte -> (new as Number).toLong()
            is Float -> new.toDouble()
            else -> new
        }

        internal fun fields(old: Map<*, *>?, new: Map<*, *>, merge: Boolean): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            old?.forEach { (k, v) -> out[k as String] = v }
            for ((k, v) in new) out[k as String] = resolve(old?.get(k), v, merge)
            return out
        }

        /** [doc] with [value] set at the dotted [path], the maps on the way made as needed. */
        internal fun setAt(doc: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
            val head = path.first()
            val out = LinkedHashMap(doc)
            out[head] = if (path.size == 1) resolve(doc[head], value, false)
            else setAt(fields(doc[head] as? Map<*, *>, emptyMap<String, Any?>(), true), path.drop(1), value)
            return out
        }
    }
}

/** Called with each new snapshot, or with the error that ended the listening. */
fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Stops a snapshot listener. */
interface ListenerRegistration {
    fun remove()
}

/** A failed database call. */
class FirebaseFirestoreException(message: String) : Exception(message)
