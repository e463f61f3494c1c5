/*
 * Groups bundled tracks under a mood id with display text.
 */
package radio.rabble.android.data

data class MusicMood(
    val id: String,
    val label: String,
    val description: String,
    val tracks: List<MusicTrack>,
)
