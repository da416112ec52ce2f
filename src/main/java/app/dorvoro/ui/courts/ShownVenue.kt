package app.dorvoro.ui.courts

import app.dorvoro.domain.Venue

/**
 * "*" selects every venue at once, so no single venue is shown. Otherwise the
 * selected id, or the first of the types, is looked up in the venue list; an
 * id that isn't listed yields a bare Venue named by its id.
 */
internal fun shownVenue(selected: String?, types: List<String>?, venues: List<Venue>): Venue? =
    if (selected == "*") null else (selected ?: types?.firstOrNull())?.let { id ->
        venues.find { it.id == id } ?: Venue(id = id, name = id)
    }
