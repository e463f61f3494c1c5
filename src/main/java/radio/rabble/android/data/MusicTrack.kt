package radio.rabble.android.data

/** One track of the bundled library. */
data class MusicTrack(val file: String, val title: String, val durationSeconds: Int) {
    /**
     * These are fixed for every track rather than stored per track.
     */
    val artistName: String get() = "Kevin MacLeod"
    val artist: String get() = "Kevin MacLeod (incompetech.com)"
    val license: String get() = "CC BY 4.0"
    val licenseUrl: String get() = "https://creativecommons.org/licenses/by/4.0/"

    /**
     * This uses artist, which includes the site, unlike guestName, which uses artistName.
     */
    val attribution: String get() = "$title by $artist, $license"

    /** Title and artist, for use as a guest name. */
    val guestName: String get() = "$title by $artistName"
}
