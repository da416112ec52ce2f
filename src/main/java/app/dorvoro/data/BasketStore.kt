/*
 * Saves and restores a basket as one JSON string in a private SharedPreferences file, stored under
 * the account uid passed in. save turns items, waits and drops into JSON objects through the json
 * overloads, and load reverses this through item, wait and drop. Nullable fields are written with
 * putOpt, which leaves the key out. They are read back with the isNull-based helpers, which treat
 * a missing key as null. Any failure while reading yields an empty basket instead of an error.
 */
package app.dorvoro.data

import android.content.Context
import android.util.Log
import app.dorvoro.domain.Basket
import app.dorvoro.domain.Court
import app.dorvoro.domain.Slot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the basket as JSON in SharedPreferences, keyed by the account's uid so each account on
 * the device has its own basket. Stored as a single blob.
 */
class BasketStore(context: Context, private val uid: String) {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * "items" and "waits" are required, so a blob missing either throws and falls to the catch.
     * "drops" is read with optJSONArray, so a blob without it still loads with no drops.
     */
    fun load(): Basket = try {
        // No stored entry for this uid means an empty basket, not an error.
        val raw = prefs.getString(uid, null) ?: return Basket()
        val root = JSONObject(raw)
        Basket(
            items = root.getJSONArray("items").objects().map(::item),
            waits = root.getJSONArray("waits").objects().map(::wait),
            drops = root.optJSONArray("drops")?.objects()?.map(::drop).orEmpty(),
        )
    } catch (t: Throwable) {
        // A corrupt or out-of-date blob must not take the app down; start with an empty basket.
        Log.w(TAG, "saved basket unreadable, starting empty", t)
        Basket()
    }

    fun save(basket: Basket) {
        // An empty basket removes the uid entry rather than storing an empty blob, so a later load
        // takes the no-entry path.
        if (basket.isEmpty) return clear()
        val root = JSONObject()
            .put("items", JSONArray(basket.items.map(::json)))
            .put("waits", JSONArray(basket.waits.map(::json)))
            .put("drops", JSONArray(basket.drops.map(::json)))
        // apply writes to disk in the background, while reads from the same prefs see the new
        // value at once.
        prefs.edit().putString(uid, root.toString()).apply()
    }

    /**
     * Only this account's entry is removed; other uids in the same file are kept.
     */
    fun clear() = prefs.edit().remove(uid).apply()

    /**
     * putOpt skips null values, so those keys are absent from the JSON; strOrNull, intOrNull and
     * boolOrNull read that absence back as null.
     */
    private fun json(i: Basket.Item) = JSONObject()
        .put("venueId", i.venueId)
        .put("venueName", i.venueName)
        .put("slug", i.slug)
        .putOpt("venueGuid", i.venueGuid)
        .put("date", i.date)
        .putOpt("minMinutes", i.minMinutes)
        .put("court", JSONObject()
            .put("id", i.court.id)
            .put("name", i.court.name)
            .putOpt("indoor", i.court.indoor)
            .putOpt("floodlit", i.court.floodlit)
            .putOpt("surface", i.court.surface)
            .putOpt("groupId", i.court.groupId))
        .put("slot", JSONObject()
            .put("courtId", i.slot.courtId)
            .put("start", i.slot.start)
            .put("end", i.slot.end)
            .putOpt("costPence", i.slot.costPence)
            .putOpt("sessionId", i.slot.sessionId)
            .put("subCategory", i.slot.subCategory))

    /**
     * Enums such as repeat are stored by name, so renaming a constant makes older blobs fail
     * valueOf on load.
     */
    private fun json(w: Basket.Wait) = JSONObject()
        .put("venueId", w.venueId)
        .put("venueName", w.venueName)
        .put("date", w.date)
        .put("minute", w.minute)
        .put("end", w.end)
        .put("repeat", w.repeat.name)
        .put("maxMinutes", w.maxMinutes)

    private fun json(d: Basket.Drop) = JSONObject()
        .put("kind", d.kind.name)
        .put("id", d.id)
        .put("venueId", d.venueId)
        .put("venueName", d.venueName)
        .put("date", d.date)
        .put("from", d.from)
        .put("to", d.to)
        .put("label", d.label)

    private fun item(o: JSONObject) = Basket.Item(
        venueId = o.getString("venueId"),
        venueName = o.getString("venueName"),
        slug = o.getString("slug"),
        venueGuid = o.strOrNull("venueGuid"),
        date = o.getString("date"),
        court = (o.getJSONObject("court")).let {
            Court(it.getString("id"), it.getString("name"), it.boolOrNull("indoor"),
                it.boolOrNull("floodlit"), it.strOrNull("surface"), it.strOrNull("groupId"))
        },
        slot = (o.getJSONObject("slot")).let {
            // optInt gives 0 when subCategory is missing or not a number, unlike the other slot
            // fields, which throw.
            Slot(it.getString("courtId"), it.getInt("start"), it.getInt("end"),
                it.intOrNull("costPence"), it.strOrNull("sessionId"), it.optInt("subCategory"))
        },
        // An absent or null value reads as null rather than throwing.
        minMinutes = o.intOrNull("minMinutes"),
    )

    /**
     * Basket.Repeat.valueOf throws on an unknown name, and load's catch then discards the whole
     * basket, not just this wait.
     */
    private fun wait(o: JSONObject) = Basket.Wait(
        venueId = o.getString("venueId"),
        venueName = o.getString("venueName"),
        date = o.getString("date"),
        minute = o.getInt("minute"),
        end = o.getInt("end"),
        repeat = Basket.Repeat.valueOf(o.getString("repeat")),
        maxMinutes = o.getInt("maxMinutes"),
    )

    private fun drop(o: JSONObject) = Basket.Drop(
        kind = Basket.Drop.Kind.valueOf(o.getString("kind")),
        id = o.getString("id"),
        venueId = o.getString("venueId"),
        venueName = o.getString("venueName"),
        date = o.getString("date"),
        from = o.getInt("from"),
        to = o.getInt("to"),
        label = o.getString("label"),
    )

    /**
     * getJSONObject throws if any element is not an object, which also ends in load's empty
     * basket.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    // JSONObject.optString returns the literal "null" for a null value, so nullable fields need these.
    private fun JSONObject.strOrNull(k: String) = if (isNull(k)) null else getString(k)
    private fun JSONObject.intOrNull(k: String) = if (isNull(k)) null else getInt(k)
    private fun JSONObject.boolOrNull(k: String) = if (isNull(k)) null else getBoolean(k)

    private companion object {
        const val FILE = "basket"
        const val TAG = "BasketStore"
    }
}
