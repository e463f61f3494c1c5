/*
 * Sets up the reminder notification channel, schedules the periodic background poll, and posts one
 * on-air notification per show. schedule enqueues ReminderWorker under a single unique work name.
 * That worker calls notifyOnAir for each due reminder. notifyOnAir first checks canPost, then
 * ensureChannel, and only then builds and posts the notification. Both the PendingIntent request
 * code and the notification id come from showId.hashCode(), which ties each notification to its
 * show.
 */
package radio.rabble.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Reminders {
    private const val WORK_NAME = "reminder-poll"
    const val CHANNEL_ID = "reminders"
    const val EXTRA_SHOW_ID = "showId"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when absent, so the repeated calls from notifyOnAir do
        // nothing after the first one.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Show reminders",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = "Tells you when a show you asked about goes on air." },
            )
        }
    }

    /** Poll every 15 minutes — WorkManager's minimum periodic interval. */
    fun schedule(context: Context) {
        // Each run also needs a connected network, so polls wait while the device is offline.
        val request = PeriodicWorkRequestBuilder<ReminderWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already enqueued "reminder-poll" work in place and drops the new request,
        // so calling schedule again does not restart the 15-minute period.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Below API 33 posting needs no runtime permission, so this is true without any check.
     */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun notifyOnAir(context: Context, showId: String, title: String, hostName: String) {
        if (!canPost(context)) return
        ensureChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_SHOW_ID, showId)
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Using the show id's hash as the request code gives each show its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same show is posted again.
        val pending = PendingIntent.getActivity(context, showId.hashCode(), open, piFlags)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("$title is on air")
            .setContentText("$hostName just went live on Rabble Radio.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        runCatching {
            // The same hash is the notification id, so a second alert for one show replaces the
            // first. Any exception from notify is discarded and never reaches the worker.
            NotificationManagerCompat.from(context).notify(showId.hashCode(), notification)
        }
    }
}
