package radio.rabble.android.ui

import radio.rabble.android.data.ActorSuggestion
import radio.rabble.android.data.RabbleApi

/** Typeahead lookup of actor suggestions for the given query. */
private suspend fun searchActorSuggestions(api: RabbleApi, q: String): List<ActorSuggestion> =
    api.searchActors(q)

/**
 * Passes the query through unchanged; empty or blank queries are not filtered here.
 */
suspend fun searchActors(
    api: RabbleApi,
    q: String,
): List<ActorSuggestion> = api.searchActors(q)
