package radio.rabble.android

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM pushes and tokens; renders show notifications directly. */
class RabbleMessagingService : FirebaseMessagingService() {

    /**
     * A rotated token runs the same registration used at app start.
     */
    override fun onNewToken(token: String) {
        PushRegistration.register(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A null notification means this push is not a show notification, so nothing is posted.
        val notification = showNotificationFrom(message.data, message.notification?.title, message.notification?.body) ?: return
        Reminders.notifyOnAir(
            applicationContext, notification.showId, notification.title, notification.body)
    }
}
