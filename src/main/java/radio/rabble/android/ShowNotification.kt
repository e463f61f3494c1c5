package radio.rabble.android

/**
 * Notification about a show: the show it points to plus the title and
 * body text to display.
 */
data class ShowNotification(
    val showId: String,
    val title: String,
    val body: String,
)
