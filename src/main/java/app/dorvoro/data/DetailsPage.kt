package app.dorvoro.data

import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingLinks
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The ClubSpark booking-details page (SessionBookingDetails/<guid>): the script that reads it, the
 * parser for its output, and the matcher against a tracked booking. Everything about the page's
 * markup comes from DEFAULT_SELECTORS (JSON), which overrides can replace.
 */
object DetailsPage {

    /** This page's default selectors. */
    val DEFAULT_SELECTORS = kotlinx.serialization.json.Json.parseToJsonElement(
        """
        {
          "view": "#session-booking-details-container",
          "heading": ".block-panel-title",
          "field": "dl",
          "label": "dt",
          "value": "dd",
          "courtLabel": "Resources",
          "statusLabel": "Status",
          "cancelled": "Cancelled"
        }
        """,
    ) as kotlinx.serialization.json.JsonObject

    /**
     * Group 1 is the host, checked separately against venue hosts; group 2 is the 36-character
     * GUID, which must end the URL or be followed by a slash, query or fragment, so a longer hex
     * run does not match.
     */
    private val DETAILS_URL = Regex(
        "^https://([^/?#]+)/[^/?#]+/Booking/SessionBookingDetails/([0-9A-Fa-f-]{36})(?=[/?#]|$)",
    )

    /** The booking GUID for a ClubSpark details URL on a venue host, or null when not one. */
    fun guidOf(url: String): String? {
        val matched = DETAILS_URL.find(url) ?: return null
        // The host is lowercased before the check because URL hosts are case-insensitive.
        if (!BookingLinks.isVenueHost(matched.groupValues[1].lowercase())) return null
        // The pattern admits any mix of hex digits and dashes, so the GUID's own shape is checked
        // again here.
        return matched.groupValues[2].takeIf { BookingLinks.isGuid(it) }
    }

    /** The script that reads the details page, with the merged selectors injected as its config. */
    fun script(overrides: String? = null): String =
        PageScripts.withConfig(DETAILS_SCRIPT, DEFAULT_SELECTORS, overrides)

    /**
     * Each labelled field keeps the first matching value only, compared case-insensitively after
     * trimming a trailing colon. Any exception inside reports view false, so a half-read page is
     * never mistaken for a real one.
     */
    private const val DETAILS_SCRIPT = """(function (cfg) {
  function text(el) { return el ? String(el.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
  var out = { view: false, heading: '', court: '', status: '' };
  try {
    var view = document.querySelector(cfg.view);
    if (!view) return JSON.stringify(out);
    out.view = true;
    out.heading = text(view.querySelector(cfg.heading));
    var want = { court: cfg.courtLabel, status: cfg.statusLabel };
    Array.prototype.slice.call(view.querySelectorAll(cfg.field)).forEach(function (dl) {
      var label = text(dl.querySelector(cfg.label)).replace(/:$/, '').toLowerCase();
      for (var key in want) {
        if (!out[key] && label === String(want[key]).toLowerCase()) out[key] = text(dl.querySelector(cfg.value));
      }
    });
  } catch (e) {
    out.view = false;
  }
  return JSON.stringify(out);
})(__CONFIG__)"""

    /** What the details page can show. */
    sealed interface Shown {
        /** The view was there but showed neither a heading nor a court. */
        data object Empty : Shown

        /**
         * Start and end are whatever ClubSparkText.dateAndTimes returns for the heading.
         */
        data class Booking(
            val date: String,
            val start: Int,
            val end: Int,
            val court: String,
            val cancelled: Boolean,
        ) : Shown
    }

    /** Parses the script output opened from [url], or null when no trustworthy view was read. */
    fun parse(url: String, result: String, overrides: String? = null): Shown? {
        // Output read from a page that is not a venue details URL is never trusted, whatever it
        // contains.
        if (guidOf(url) == null) return null
        val report = PageScripts.parseResult(result) ?: return null
        if ((report["view"] as? JsonPrimitive)?.booleanOrNull != true) return null
        val court = report.string("court")?.trim().orEmpty()
        val heading = report.string("heading").orEmpty()
        // A view with no heading and no court counts as Empty, unlike a view whose heading cannot
        // be read, which gives null.
        if (heading.isBlank() && court.isEmpty()) return Shown.Empty
        val times = ClubSparkText.dateAndTimes(heading) ?: return null
        // A heading with times but no court is treated as an incomplete read rather than a
        // booking.
        if (court.isEmpty()) return null
        val merged = PageScripts.merge(DEFAULT_SELECTORS, overrides)
        // The cancelled word comes from the same merged selectors the script used, so an override
        // changes both together.
        val cancelledWord = merged.string("cancelled") ?: "Cancelled"
        val cancelled = report.string("status").orEmpty().trim().equals(cancelledWord, ignoreCase = true)
        return Shown.Booking(times.date, times.start, times.end, court, cancelled)
    }

    /** Whether [shown] is [booking]: same date, same start and the same court. */
    fun isBooking(shown: Shown.Booking, booking: Booking): Boolean =
        shown.date == booking.date &&
            shown.start == booking.start &&
            BookingSync.sameCourt(shown.court, booking.courtName)

    private fun kotlinx.serialization.json.JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
