package radio.rabble.android.ui

import radio.rabble.android.data.ActorSuggestion
import radio.rabble.android.data.RabbleApi

/**
 * Passes the query through unchanged; empty or blank queries are not filtered here.
 */
suspend fun searchActors(
    api: RabbleApi,
    q: String,
): List<ActorSuggestion> = api.searchActors(q)
