package app.dorvoro.data

import app.dorvoro.domain.Venue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The venues the app knows about, plus the cursor it has synced to. Pure. */
data class VenueCatalog(val version: Long, val venues: List<Venue>) {

  /**
   * Apply a delta of venue changes and return the merged catalogue.
   *
   * A change marked `removed: true` prunes the venue with its id; any other change is upserted by
   * id. The returned `version` carries the highest change seen so the caller can use it as the next
   * cursor; a change with a non-numeric `version` still applies, it just can't move the cursor.
   */
  fun merge(changes: List<Map<String, Any?>>): VenueCatalog {
    // Returns this same instance, so the version is unchanged.
    if (changes.isEmpty()) return this

    // Keyed by id so a later change for the same id replaces an earlier one in this batch.
    val byId = venues.associateByTo(LinkedHashMap()) { it.id }
    var cursor = version
    for (change in changes) {
      // A change without a String id is skipped before its version is read, so it cannot advance
      // the cursor.
      val id = change["id"] as? String ?: continue
      (change["version"] as? Number)?.toLong()?.let { if (it > cursor) cursor = it }
      // Only a literal Boolean true removes; a string "true" falls through to upsert. When
      // Venue.fromMap rejects the change, the existing venue with that id is left untouched.
      if (change["removed"] == true) byId.remove(id) else Venue.fromMap(change)?.let { byId[id] = it }
    }
    return VenueCatalog(cursor, byId.values.sortedBy { it.name })
  }

  /** Encode as a JSON document — a versioned object, not a bare array, so the cursor survives the trip. */
  fun encode(): String =
    buildJsonObject {
        put("version", version)
        putJsonArray("venues") {
          for (v in venues) add(venueJson(v))
        }
      }
      .toString()

  companion object {
    val EMPTY = VenueCatalog(0, emptyList())

    /** Inverse of [encode], or null when the document is not a catalogue. */
    fun decode(json: String): VenueCatalog? {
      // Malformed JSON yields null instead of throwing.
      val root = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject ?: return null
      // A missing or non-integer version rejects the whole document, while a malformed venue row
      // below is only dropped.
      val cursor = (root["version"] as? JsonPrimitive)?.longOrNull ?: return null
      val array = root["venues"] as? JsonArray ?: return null
      val venues = array.mapNotNull { element ->
        (element.toValue() as? Map<*, *>)?.let { map ->
          Venue.fromMap(map.entries.associate { (k, v) -> k.toString() to v })
        }
      }
      // Sorted by name to match the order merge produces.
      return VenueCatalog(cursor, venues.sortedBy { it.name })
    }

    private fun venueJson(v: Venue): JsonObject = buildJsonObject {
      put("id", v.id)
      put("name", v.name)
      put("system", v.system.name)
      put("slug", v.slug)
      put("lat", v.lat)
      put("lng", v.lng)
      put("indoor", v.indoor)
      put("floodlit", v.floodlit)
      put("address", v.address)
      put("town", v.town)
      put("postcode", v.postcode)
      put("courtCount", v.courtCount)
      putJsonArray("surfaces") { for (s in v.surfaces) add(JsonPrimitive(s)) }
      put("refundWindowHours", v.refundWindowHours)
      put("openFrom", v.openFrom)
      put("openTo", v.openTo)
      put("bookingWindowDays", v.bookingWindowDays)
      put("bookingWindowMinute", v.bookingWindowMinute)
      put("minBookingMinutes", v.minBookingMinutes)
      put("maxBookingMinutes", v.maxBookingMinutes)
    }

    /** Converts JSON into plain values so decoded rows can go through [Venue.fromMap]. */
    private fun JsonElement.toValue(): Any? = when (this) {
      // Strings are checked first so "true" or "3" stay strings. Booleans come before numbers, and
      // a whole number becomes Long rather than Double.
      JsonNull -> null
      is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
      is JsonObject -> mapValues { (_, v) -> v.toValue() }
      is JsonArray -> map { it.toValue() }
    }
  }
}
