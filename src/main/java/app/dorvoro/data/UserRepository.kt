/*
 * Reads and writes one user's Firestore data: the bookings and alerts subcollections, plus the
 * home venues, push tokens and notification switches kept on the user document. Each read is a
 * cold Flow built on callbackFlow around a snapshot listener. The listener emits parsed snapshots,
 * closes the flow with any listener error, and is removed when collection stops. Writes are
 * suspend functions that await the Firestore task, so a failure reaches the caller as an
 * exception. Writes to array and map fields on the user doc use merge sets, which leave the doc's
 * other fields alone.
 */
package app.dorvoro.data

import app.dorvoro.domain.Alert
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingStatus
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/** One user's data - bookings, alerts and user-doc settings - with realtime reads. */
class UserRepository(private val uid: String) {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Documents missing venueId, date, start, end or courtName, or holding the wrong type there,
     * map to null and drop out. Numbers accept any Number and are narrowed to Int. A null or
     * unknown status makes the cast or valueOf throw, which runCatching turns into UNKNOWN.
     */
    fun bookings(): Flow<List<Booking>> = collectionFlow(Paths.bookings(uid)) { id, m ->
        Booking(
            id = id,
            venueId = m["venueId"] as? String ?: return@collectionFlow null,
            date = m["date"] as? String ?: return@collectionFlow null,
            start = (m["start"] as? Number)?.toInt() ?: return@collectionFlow null,
            end = (m["end"] as? Number)?.toInt() ?: return@collectionFlow null,
            courtName = m["courtName"] as? String ?: return@collectionFlow null,
            reference = m["reference"] as? String,
            gatePin = m["gatePin"] as? String,
            status = runCatching { BookingStatus.valueOf(m["status"] as String) }
                .getOrDefault(BookingStatus.UNKNOWN),
        )
    }

    /**
     * Non-numeric weekday entries are skipped, so [1, "x", 3] gives {1, 3}, and a missing list
     * gives an empty set. Muted defaults to false, and date, group and the window fields stay null
     * when absent.
     */
    fun alerts(): Flow<List<Alert>> = collectionFlow(Paths.alerts(uid)) { id, m ->
        Alert(
            id = id,
            venueId = m["venueId"] as? String ?: return@collectionFlow null,
            weekdays = (m["weekdays"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }
                ?.toSet() ?: emptySet(),
            fromMinute = (m["fromMinute"] as? Number)?.toInt()
                ?: return@collectionFlow null,
            toMinute = (m["toMinute"] as? Number)?.toInt() ?: return@collectionFlow null,
            muted = m["muted"] as? Boolean ?: false,
            date = m["date"] as? String,
            group = m["group"] as? String,
            windowDays = (m["windowDays"] as? Number)?.toInt(),
            windowMinute = (m["windowMinute"] as? Number)?.toInt(),
        )
    }

    /** The user's Home venues (stored on the user doc). */
    fun homeVenues(): Flow<List<String>> = callbackFlow {
        // Each snapshot emits the homeVenues list with non-string entries filtered out. A missing
        // doc or field emits an empty list.
        val reg = db.document(Paths.user(uid)).addSnapshotListener { snap, err ->
            if (err != null) {
                // Closing with the error ends the flow so collectors receive it as an exception.
                close(err)
                return@addSnapshotListener
            }
            trySend((snap?.get(HOME_VENUES) as? List<*>)?.filterIsInstance<String>()
                ?: emptyList())
        }
        // Suspends until the collector cancels, then detaches the listener so it stops firing.
        awaitClose { reg.remove() }
    }

    /**
     * arrayUnion adds the id only if it is absent, so repeated adds keep one copy. The merge set
     * creates the user doc if needed.
     */
    suspend fun addHomeVenue(venueId: String) {
        db.document(Paths.user(uid))
            .set(mapOf(HOME_VENUES to FieldValue.arrayUnion(venueId)), SetOptions.merge())
            .await()
    }

    /**
     * arrayRemove drops every matching entry, and an absent id leaves the array unchanged.
     */
    suspend fun removeHomeVenue(venueId: String) {
        db.document(Paths.user(uid))
            .set(mapOf(HOME_VENUES to FieldValue.arrayRemove(venueId)), SetOptions.merge())
            .await()
    }

    /**
     * Same union and merge pattern as home venues, applied to the token array.
     */
    suspend fun addPushToken(token: String) {
        db.document(Paths.user(uid))
            .set(mapOf(FCM_TOKENS to FieldValue.arrayUnion(token)), SetOptions.merge())
            .await()
    }

    suspend fun removePushToken(token: String) {
        db.document(Paths.user(uid))
            .set(mapOf(FCM_TOKENS to FieldValue.arrayRemove(token)), SetOptions.merge())
            .await()
    }

    /** Notification switches by kind, stored on the user doc under "notify". */
    fun notifySwitches(): Flow<Map<String, Boolean>> = callbackFlow {
        val reg = db.document(Paths.user(uid)).addSnapshotListener { snap, err ->
            if (err != null) {
                close(err)
                return@addSnapshotListener
            }
            val raw = snap?.get(NOTIFY) as? Map<*, *> ?: emptyMap<Any?, Any?>()
            // Keeps only String keys with Boolean values, so {"chat": true, "x": "yes"} gives
            // {"chat": true}.
            trySend(raw.mapNotNull { (k, v) -> (k as? String)?.let { it to (v as? Boolean ?: return@mapNotNull null) } }.toMap())
        }
        awaitClose { reg.remove() }
    }

    /**
     * Merge updates only notify.kind and keeps the other switches.
     */
    suspend fun setNotify(kind: String, on: Boolean) {
        db.document(Paths.user(uid))
            .set(mapOf(NOTIFY to mapOf(kind to on)), SetOptions.merge())
            .await()
    }

    /**
     * Without merge this replaces the whole doc. A null reference or gatePin is stored as null,
     * and status is stored by name so bookings() can read it back through valueOf.
     */
    suspend fun saveBooking(booking: Booking) {
        db.document(Paths.booking(uid, booking.id))
            .set(mapOf(
                "venueId" to booking.venueId,
                "date" to booking.date,
                "start" to booking.start,
                "end" to booking.end,
                "courtName" to booking.courtName,
                "reference" to booking.reference,
                "gatePin" to booking.gatePin,
                "status" to booking.status.name,
            ))
            .await()
    }

    /**
     * This replaces the whole doc and resets createdAt to the server time. windowDays and
     * windowMinute are written only when non-null.
     */
    suspend fun saveAlert(alert: Alert) {
        db.document(Paths.alert(uid, alert.id))
            .set(
                mapOf(
                    "venueId" to alert.venueId,
                    "date" to alert.date,
                    "weekdays" to alert.weekdays.toList(),
                    "fromMinute" to alert.fromMinute,
                    "toMinute" to alert.toMinute,
                    "muted" to alert.muted,
                    "group" to alert.group,
                    "createdAt" to FieldValue.serverTimestamp(),
                ) + listOfNotNull(
                    alert.windowDays?.let { "windowDays" to it },
                    alert.windowMinute?.let { "windowMinute" to it },
                ),
            )
            .await()
    }

    /**
     * Unlike set, update fails when the alert doc does not exist.
     */
    suspend fun setAlertMuted(alertId: String, muted: Boolean) {
        db.document(Paths.alert(uid, alertId)).update("muted", muted).await()
    }

    suspend fun deleteAlert(alertId: String) {
        db.document(Paths.alert(uid, alertId)).delete().await()
    }

    suspend fun deleteBooking(bookingId: String) {
        db.document(Paths.booking(uid, bookingId)).delete().await()
    }

    /**
     * Deletes every document in the user's subcollections, then the user doc
     * itself. Each deletion is awaited in turn.
     */
    suspend fun deleteEverything() {
        // Deleting a Firestore document leaves its subcollections behind, so their docs go first.
        // A failed delete stops the loop and leaves the remaining docs in place.
        for (sub in Paths.userSubcollections) {
            val docs = db.collection("${Paths.user(uid)}/$sub").get().await()
            for (d in docs.documents) d.reference.delete().await()
        }
        db.document(Paths.user(uid)).delete().await()
    }

    /** Realtime collection listener mapped through [map]; null-mapped docs drop. */
    private fun <T> collectionFlow(
        path: String,
        map: (String, Map<String, Any>) -> T?,
    ): Flow<List<T>> = callbackFlow {
        // Docs with null data are given an empty map, which the mapper's required-field checks
        // then drop.
        val reg = db.collection(path).addSnapshotListener { snap, err ->
            if (err != null) {
                close(err)
                return@addSnapshotListener
            }
            trySend(snap?.documents?.mapNotNull { doc ->
                map(doc.id, doc.data ?: emptyMap())
            } ?: emptyList())
        }
        awaitClose { reg.remove() }
    }

    /**
     * Field names on the user document shared by the readers and writers above.
     */
    private companion object {
        const val FCM_TOKENS = "fcmTokens"
        const val HOME_VENUES = "homeVenues"
        const val NOTIFY = "notify"
    }
}
