package radio.rabble.android

/** Extract a [ShowNotification] from a push `data` payload, or null if it carries no
 * actionable payload. We require a `showId` (the deep link) and a display title; a missing
 * body still yields a notification with an empty body. */
fun showNotificationFrom(data: Map<String, String>, notificationTitle: String?, notificationBody: String?): ShowNotification? {
    val showId = data["showId"] ?: return null
    // The title comes from the notification block, not `data`, so a push without it is dropped.
    val title = notificationTitle ?: return null
    return ShowNotification(showId = showId, title = title, body = notificationBody.orEmpty())
}
