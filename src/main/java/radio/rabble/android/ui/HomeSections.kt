/*
 * Splits one show list into the Home sections and reports whether any show is live. Each section
 * has its own ranking, with title as the final tie-breaker. No id is shared between sections.
 */
package radio.rabble.android.ui

import radio.rabble.android.data.Show

/** The show list grouped into the Home discovery sections. */
data class HomeSections(
    val forYou: List<Show>,
    val onAir: List<Show>,
    val popular: List<Show>,
    val anyLive: Boolean
)

/**
 * Speakers weigh 5, listeners 3 and reactions 1; for example, 10 listeners, 2 speakers and 4
 * reactions score 30+10+4=44.
 */
private fun liveScore(s: Show) = s.listenerCount * 3 + s.speakerCount * 5 + s.reactionCount
private fun lifetimeScore(s: Show) = s.totalListeners * 3 + s.likeCount * 4 + s.reactionCount

/** Pure bucketer (no Android/Compose) that groups a show list into the Home sections. */
fun buildHomeSections(shows: List<Show>): HomeSections {
    val forYou = shows.filter { it.forYou }.sortedWith(compareByDescending<Show> { it.isLive }.thenByDescending { it.listenerCount }.thenBy { it.title })
    val forYouIds = forYou.mapTo(mutableSetOf()) { it.id }

    val liveShows = shows.filter { it.isLive }.sortedWith(compareByDescending<Show> { liveScore(it) }.thenBy { it.title })
    // Live shows already in forYou are dropped here, so forYou takes precedence.
    val onAir = liveShows.filter { it.id !in forYouIds }

    val popular = shows.filterNot { it.isLive }.filter { it.id !in forYouIds }
        .sortedWith(compareByDescending<Show> { lifetimeScore(it) }.thenBy { it.title })

    // anyLive also counts live shows placed in forYou, so it can be true while onAir is empty.
    return HomeSections(forYou, onAir, popular, liveShows.isNotEmpty())
}
