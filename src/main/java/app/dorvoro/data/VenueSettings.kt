/*
 * Builds a page script that asks the venue's GetSettings endpoint for this member's booking rules
 * and a second script that reads the result back, then turns that result into a typed outcome. The
 * caller runs the text from start once, then polls with READ and passes each reply to read until
 * it stops being Pending. The script writes its JSON into a window global. decode also restores
 * the answers that VenueRulesStore saves.
 */
package app.dorvoro.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The venue's own account of this member's booking rules, fetched by a page
 * script from the venue's GetSettings endpoint and read back as JSON.
 */
object VenueSettings {

    /**
     * Pending means no result object is there yet, Answer carries the parsed rules, and Failed
     * carries the script's error text.
     */
    sealed interface Read {
        data object Pending : Read
        data class Answer(val answer: SettingsAnswer) : Read
        data class Failed(val why: String) : Read
    }

    /**
     * The slug goes in as a JSON string literal, so quotes and backslashes in it are escaped
     * inside the script, e.g. a"b becomes "a\"b".
     */
    fun start(slug: String): String =
        START.replace(SLUG, JsonPrimitive(slug).toString())

    fun read(result: String): Read {
        // Before the request finishes, the global still holds an empty string, so a missing object
        // is read as still waiting rather than as a failure.
        val obj = PageScripts.parseResult(result) ?: return Read.Pending
        (obj["error"] as? JsonPrimitive)?.let { return Read.Failed(it.contentOrNull ?: "error") }
        // An error field wins over any other content; an object without a roles array is reported
        // as unreadable.
        return decode(obj)?.let(Read::Answer) ?: Read.Failed("unreadable")
    }

    /** Decodes a settings answer from its JSON text; null when it can't be read. */
    fun decode(json: String): SettingsAnswer? = PageScripts.parseResult(json)?.let(::decode)

    private fun decode(o: JsonObject): SettingsAnswer? {
        // Only roles is required: missing flags fall back to false, missing numbers to null, and
        // role entries that are not objects are dropped.
        val roles = (o["roles"] as? JsonArray) ?: return null
        return SettingsAnswer(
            o.bool("authenticated"),
            o.bool("coach"),
            o.int("interval"),
            o.int("drop"),
            roles.mapNotNull { (it as? JsonObject)?.let { r ->
                SettingsRole(
                    (r["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    r.int("days"),
                    r.int("min"),
                    r.int("max"),
                    r.bool("canBook"),
                )
            } },
        )
    }

    private fun JsonObject.bool(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
    /**
     * Numbers that are not whole or do not fit an Int come back as null, e.g. 1.5.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull

    private const val SLUG = "__SLUG__"

    // --- Page-side collectors -------------------------------------------------

    private val START = """
        (function () {
          var slug = $SLUG;
          window.__dorvoroSettings = '';
          function num(v) { return typeof v === 'number' && isFinite(v) ? v : null; }
          function done(o) { window.__dorvoroSettings = JSON.stringify(o); }
          function answer(d) {
            done({
              authenticated: d.IsAuthenticated === true,
              coach: d.IsCoachAdministrator === true,
              interval: num(d.DefaultInterval),
              drop: num(d.NewDayBookingAvailabilityTime),
              roles: (d.Roles || []).map(function (r) {
                return {
                  name: String(r.Name || ''),
                  days: num(r.AdvancedBookingPeriod),
                  min: num(r.MinimumBookingIntervals),
                  max: num(r.MaximumBookingIntervals),
                  canBook: r.CanBook === true
                };
              })
            });
          }
          var x = new XMLHttpRequest();
          x.open('GET', '/v0/VenueBooking/' + encodeURIComponent(slug) + '/GetSettings?_=' + Date.now());
          x.setRequestHeader('Accept', 'application/json');
          x.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
          x.onload = function () {
            if (x.status !== 200) return done({ error: 'HTTP ' + x.status });
            try { answer(JSON.parse(x.responseText)); } catch (e) { done({ error: 'not json' }); }
          };
          x.onerror = function () { done({ error: 'network' }); };
          x.ontimeout = function () { done({ error: 'timeout' }); };
          x.timeout = 15000;
          x.send();
          return 'started';
        })()
    """.trimIndent()

    /**
     * Returns an empty string until the page script's done step has stored its JSON.
     */
    const val READ = "(function () { return window.__dorvoroSettings || ''; })()"
}
