package app.dorvoro.data

import app.dorvoro.domain.BookingLinks
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Reading the account's bookings page on ClubSpark.
 *
 * The page is read in the WebView by [script]; only the extracted panels come back, to be turned
 * into a [ListPage] by [parse].
 */
object BookingsList {

    /** The booking GUID in a panel's details link. */
    private val GUID_IN_LINK = Regex("/SessionBookingDetails/([0-9A-Fa-f-]{36})")

    /** The account's bookings page for [slug], filtered by [filter]. */
    fun url(slug: String, filter: String = "Upcoming", page: Int = 0): String =
        "${BookingLinks.CLUBSPARK_BASE}/${BookingLinks.encodeSegment(slug)}/Booking/Bookings?filter=$filter&currentPage=$page"

    /** Default selectors and patterns the list script reads the page with. */
    val DEFAULT_SELECTORS: JsonObject = Json.parseToJsonElement(
        """
        {
          "view": "#my-bookings-view",
          "panel": ".js-my-bookings-container .block-panel",
          "title": ".block-panel-title h2",
          "link": "a[href*='/Booking/SessionBookingDetails/']",
          "row": ".block-panel-row li",
          "rowLabel": ".block-panel-row-label",
          "rowValue": ".block-panel-row-value",
          "rowItem": ".moreItems-item",
          "maxPage": "myBookingsMaxPage\\s*=\\s*(-?\\d+)",
          "empty": "No bookings found"
        }
        """,
    ) as JsonObject

    /**
     * Returns a JSON blob:
     * `{ view, maxPage, empty, panels: [{ title, href, rows: [[label, value], ...] }] }`.
     * `empty` is only set when the page itself says there are no bookings.
     */
    private const val LIST_SCRIPT = """(function (cfg) {
  function text(el) { return el ? String(el.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
  function all(root, sel) { return Array.prototype.slice.call(root.querySelectorAll(sel)); }
  var out = { view: false, maxPage: null, empty: false, panels: [] };
  try {
    var view = document.querySelector(cfg.view);
    if (!view) return JSON.stringify(out);
    out.view = true;
    var re = new RegExp(cfg.maxPage);
    all(document, 'script').forEach(function (s) {
      var m = out.maxPage === null && re.exec(s.textContent || '');
      if (m) out.maxPage = parseInt(m[1], 10);
    });
    out.panels = all(view, cfg.panel).map(function (p) {
      var link = p.querySelector(cfg.link);
      return {
        title: text(p.querySelector(cfg.title)),
        href: link ? String(link.getAttribute('href') || '') : '',
        rows: all(p, cfg.row).map(function (li) {
          var value = li.querySelector(cfg.rowValue);
          var items = value ? all(value, cfg.rowItem).map(text) : [];
          return [text(li.querySelector(cfg.rowLabel)), items.length ? items.join(', ') : text(value)];
        })
      };
    });
    out.empty = out.panels.length === 0 && text(view).indexOf(cfg.empty) >= 0;
  } catch (e) {
    out.view = false;
  }
  return JSON.stringify(out);
})(__CONFIG__)"""

    /** The list script with [DEFAULT_SELECTORS] and any [overrides] filled in. */
    fun script(overrides: String? = null): String = PageScripts.withConfig(LIST_SCRIPT, DEFAULT_SELECTORS, overrides)

    /**
     * Null on a blank read or an unexpected shape: a blank read must never be allowed to cancel
     * bookings (see [BookingSync.complete]).
     */
    fun parse(result: String): ListPage? {
        // A result that is not a JSON object is treated as a failed read.
        val root = PageScripts.parseResult(result) ?: return null
        // The script sets view false when the bookings container is missing or it threw, so
        // neither can pass as empty.
        if (root.bool("view") != true) return null
        // Without maxPage the page boundary is unknown, so the read cannot be trusted.
        val maxPage = (root["maxPage"] as? JsonPrimitive)?.intOrNull ?: return null
        val panels = root["panels"] as? JsonArray ?: return null
        // No panels counts as empty only when the page says so and there are no pages.
        if (panels.isEmpty()) {
            // The empty marker alone is not enough: an empty page must also report -1 pages,
            // matching what complete expects.
            return if (root.bool("empty") == true && maxPage == -1) ListPage(maxPage, emptyList()) else null
        }
        // Panels with a negative page count contradict each other, so the read is rejected.
        if (maxPage < 0) return null

        // One unreadable panel rejects the whole page, because dropping it would look like a
        // cancelled booking.
        val bookings = panels.map { readPanel(it as? JsonObject ?: return null) ?: return null }.distinctBy { it.guid }
        return ListPage(maxPage, bookings)
    }

    private fun readPanel(panel: JsonObject): ListedBooking? {
        // The captured text is re-checked as a GUID, since the pattern allows hyphens in any
        // position.
        val guid = GUID_IN_LINK.find(panel.string("href") ?: return null)
            ?.groupValues?.get(1)?.takeIf { BookingLinks.isGuid(it) } ?: return null
        // The title carries the date and times; a title that cannot be parsed rejects the panel.
        val times = ClubSparkText.dateAndTimes(panel.string("title") ?: return null) ?: return null

        val rows = (panel["rows"] as? JsonArray).orEmpty().mapNotNull { row ->
            val pair = row as? JsonArray ?: return@mapNotNull null
            // Rows must be exact label and value pairs; malformed rows are skipped, not fatal.
            if (pair.size != 2) return@mapNotNull null
            val label = (pair[0] as? JsonPrimitive)?.content ?: return@mapNotNull null
            val value = (pair[1] as? JsonPrimitive)?.content ?: return@mapNotNull null
            label to value.trim()
        }
        // A booking without a court name cannot be matched to basket items, so the panel is
        // rejected.
        val court = rows.firstOrNull { COURT_LABEL.containsMatchIn(it.first) }?.second?.nullIfEmpty()
            ?: return null
        return ListedBooking(
            guid = guid,
            date = times.date,
            start = times.start,
            end = times.end,
            court = court,
            pin = rows.firstOrNull { PIN_LABEL.containsMatchIn(it.first) }?.second?.nullIfEmpty(),
        )
    }

    // Row labels that identify the court and the gate PIN. The reader takes the first row whose
    // label matches.
    private val COURT_LABEL = Regex("resource|court", RegexOption.IGNORE_CASE)
    /**
     * Alternatives are tried in order within one label, but the first matching row wins, so a row
     * labelled with "code" before the PIN row would be taken.
     */
    private val PIN_LABEL = Regex("gate ?pin|pin|code", RegexOption.IGNORE_CASE)

    /**
     * Blank values become null so a missing PIN falls back to the stored one during
     * reconciliation.
     */
    private fun String.nullIfEmpty(): String? = takeIf { it.isNotEmpty() }
    /**
     * Missing rows are read as none, leaving the court check to reject the panel.
     */
    private fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray(emptyList())
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
}
