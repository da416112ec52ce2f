package app.dorvoro.data

import app.dorvoro.domain.BookingLinks
import app.dorvoro.domain.Times
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** The page ClubSpark shows after booking, and what it says. */
object ConfirmationPage {
    val DEFAULT_SELECTORS: JsonObject = Json.parseToJsonElement(
        """
        {
          "view": "#booking-confirmation-view",
          "item": ".line-item",
          "label": ".label",
          "value": ".value",
          "dateLabel": "Date",
          "timeLabel": "Time",
          "courtLabel": "Location",
          "pinGroup": ".pin-code-item-container-wrap",
          "pinDate": ".pin-code-wrap-title",
          "pinLine": ".pin-code-item-container li"
        }
        """,
    ) as JsonObject

    /** A confirmation page URL: its host and the booking's guid. */
    private val CONFIRMATION_URL =
        Regex("^https://([^/?#]+)/[^/?#]+/Booking/BookingConfirmation/([0-9A-Fa-f-]{36})(?=[/?#]|$)")

    /** The guid a confirmation page names, or null when `url` isn't one. */
    fun guidOf(url: String): String? {
        val m = CONFIRMATION_URL.find(url) ?: return null
        // The host is lowercased before the venue check because hosts are case-insensitive while
        // the regex keeps the original case.
        if (!BookingLinks.isVenueHost(m.groupValues[1].lowercase())) return null
        return m.groupValues[2].takeIf(BookingLinks::isGuid)
    }

    /** The page's script, configured with the default selectors and `overrides` when given. */
    fun script(overrides: String? = null) =
        PageScripts.withConfig(CONFIRMATION_SCRIPT, DEFAULT_SELECTORS, overrides)

    /** The booking a confirmation page shows, or null when anything it needs is absent. */
    fun parse(url: String, result: String): ConfirmedBooking? {
        val guid = guidOf(url) ?: return null
        val out = PageScripts.parseResult(result) ?: return null
        // The script reports view false both when the confirmation view is absent and when it
        // throws, so either case yields no booking.
        if ((out["view"] as? JsonPrimitive)?.booleanOrNull != true) return null

        // A date, time or court that is missing or unreadable rejects the whole page, but a
        // missing pin does not.
        val date = ClubSparkText.date(string(out, "date") ?: return null) ?: return null
        val range = Times.parseRange(string(out, "time") ?: return null) ?: return null
        if (range.second <= range.first) return null
        val court = string(out, "court")?.trim()?.takeIf(String::isNotEmpty) ?: return null
        return ConfirmedBooking(guid, date, range.first, range.second, court, pinFor(out, date, court))
    }

    /**
     * The pin from the groups dated `date` or undated, whose lines read "label: pin": the one
     * labelled `court`, else the only one there is.
     */
    private fun pinFor(out: JsonObject, date: String, court: String): String? {
        val pins = (out["pins"] as? JsonArray ?: return null).mapNotNull { group ->
            val obj = group as? JsonObject ?: return@mapNotNull null
            // A group whose date text can't be read counts as undated, so its pins are still
            // considered.
            val exactDate = string(obj, "date")?.let(ClubSparkText::date)
            if (exactDate != null && exactDate != date) return@mapNotNull null

            (obj["lines"] as? JsonArray ?: return@mapNotNull null)
                .mapNotNull { (it as? JsonPrimitive)?.content }
        }.flatten().mapNotNull { line ->
            if (':' !in line) return@mapNotNull null
            // Splitting at the last colon keeps labels that contain colons whole, e.g. "Court 1:
            // Main: 4821" gives label "Court 1: Main" and pin "4821".
            val value = line.substringAfterLast(':').trim().takeIf(String::isNotEmpty) ?: return@mapNotNull null
            line.substringBeforeLast(':').trim() to value
        }

        // With no line labelled as the court, a pin is returned only when exactly one line
        // remains; two or more unmatched pins give null rather than a guess.
        return pins.firstOrNull { it.first.equals(court, ignoreCase = true) }?.second
            ?: pins.singleOrNull()?.second
    }

    /**
     * Numbers and booleans give null here, so only string fields written by the script are read.
     */
    private fun string(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // __CONFIG__ is filled in with the selectors by PageScripts.withConfig.
    private const val CONFIRMATION_SCRIPT = """(function (cfg) {
  function text(el) { return el ? String(el.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
  function all(root, sel) { return Array.prototype.slice.call(root.querySelectorAll(sel)); }
  var out = { view: false, date: '', time: '', court: '', pins: [] };
  try {
    var view = document.querySelector(cfg.view);
    if (!view) return JSON.stringify(out);
    out.view = true;
    var want = { date: cfg.dateLabel, time: cfg.timeLabel, court: cfg.courtLabel };
    all(view, cfg.item).forEach(function (item) {
      var label = text(item.querySelector(cfg.label)).toLowerCase();
      for (var key in want) {
        if (!out[key] && label === String(want[key]).toLowerCase()) out[key] = text(item.querySelector(cfg.value));
      }
    });
    out.pins = all(view, cfg.pinGroup).map(function (g) {
      return { date: text(g.querySelector(cfg.pinDate)), lines: all(g, cfg.pinLine).map(text) };
    });
  } catch (e) {
    out.view = false;
  }
  return JSON.stringify(out);
})(__CONFIG__)"""
}
