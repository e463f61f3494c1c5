/*
 * Holds a fixed catalogue of four moods, each with three bundled tracks, and turns a mood into a
 * playlist for one space. Callers find a mood by id, build its playlist for a space id, and form
 * each track's address from a base URL. The playlist is a rotation of the mood's track list, and
 * its start comes from a hash of the space id.
 */
package radio.rabble.android.data

/** Bundled background music, grouped by mood. */
object Music {
    val MOODS = listOf(
        MusicMood(
            id = "lounge",
            label = "Lounge",
            description = "Easy-going jazz and bossa for a relaxed room.",
            tracks = listOf(
                MusicTrack("airport-lounge.mp3", "Airport Lounge", 308),
                MusicTrack("backbay-lounge.mp3", "Backbay Lounge", 267),
                MusicTrack("lobby-time.mp3", "Lobby Time", 193),
            ),
        ),
        MusicMood(
            id = "upbeat",
            label = "Upbeat",
            description = "Bright and bouncy, for shows that start with energy.",
            tracks = listOf(
                MusicTrack("carefree.mp3", "Carefree", 205),
                MusicTrack("george-street-shuffle.mp3", "George Street Shuffle", 268),
                MusicTrack("pamgaea.mp3", "Pamgaea", 169),
            ),
        ),
        MusicMood(
            id = "focus",
            label = "Focus",
            description = "Calm, ambient piano and pads for talks and deep dives.",
            tracks = listOf(
                MusicTrack("deliberate-thought.mp3", "Deliberate Thought", 177),
                MusicTrack("meditation-impromptu-01.mp3", "Meditation Impromptu 01", 213),
                MusicTrack("dreamy-flashback.mp3", "Dreamy Flashback", 127),
            ),
        ),
        MusicMood(
            id = "groove",
            label = "Groove",
            description = "Latin and funk grooves with a bit of swagger.",
            tracks = listOf(
                MusicTrack("bossa-antigua.mp3", "Bossa Antigua", 283),
                MusicTrack("fretless.mp3", "Fretless", 336),
                MusicTrack("wallpaper.mp3", "Wallpaper", 220),
            ),
        ),
    )

    /**
     * A null id or an id that matches no mood returns null.
     */
    fun mood(id: String?): MusicMood? = id?.let { m -> MOODS.firstOrNull { it.id == m } }

    fun url(baseUrl: String, track: MusicTrack): String = "$baseUrl/music/${track.file}"

    /** 32-bit FNV-1a; gives each space a stable starting track. */
    private fun hash(s: String): Long {
        var h = 0x811c9dc5L
        for (ch in s) {
            h = h xor ch.code.toLong()
            // Masking keeps h below 2^32 after each step, so the next multiply stays well inside a
            // Long and the result is a non-negative 32-bit value.
            h = (h * 0x01000193L) and 0xffffffffL
        }
        return h
    }

    fun playlist(mood: MusicMood, spaceId: String): List<MusicTrack> {
        val n = mood.tracks.size
        if (n == 0) return emptyList()
        // The hash is never negative, so start always falls in 0 until n.
        val start = (hash(spaceId) % n).toInt()
        // Rotates the list without reordering it: with n = 3 and start = 2, the playlist is tracks
        // 2, 0, 1.
        return List(n) { mood.tracks[(start + it) % n] }
    }
}
