package app.dorvoro.ui.courts

import app.dorvoro.domain.Venue

/**
 * "*" selects every venue at once, so no single venue is shown. Otherwise the
 * selected id, or the first saved id, is looked up in the venue list; an
 * id that isn't listed yields a bare Venue named by its id.
 */
internal fun shownVenue(selected: String?, savedIds: List<String>?, venues: List<Venue>): Venue? =
    if (selected == "*") null else (selected ?: savedIds?.firstOrNull())?.let { id ->
        venues.find { it.id == id } ?: Venue(id = id, name = id)
    }
