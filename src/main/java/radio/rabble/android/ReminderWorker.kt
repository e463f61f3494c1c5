package radio.rabble.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import radio.rabble.android.data.Diagnostics

/**
 * Periodically polls the due reminders for the signed-in user and posts
 * a "<show title> is on air" notification for each one.
 *
 * Succeeds without doing anything when there's no session. A failed poll
 * is recorded as a diagnostics event and the work is retried.
 */
class ReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a RabbleApp there is no session or API to use, so report success rather than
        // retry to avoid rescheduling work that can never run.
        val app = applicationContext as? RabbleApp ?: return Result.success()
        if (!app.session.hasSession()) return Result.success()
        return try {
            val due = app.api.dueReminders()
            for (reminder in due) {
                Reminders.notifyOnAir(applicationContext, reminder.spaceId, reminder.title, reminder.hostName)
            }
            Result.success()
        } catch (e: Exception) {
            // An exception's message can be null, so the class name keeps the event readable.
            // Retry hands the next attempt to WorkManager's backoff.
            Diagnostics.event("reminder_poll_failed", e.message ?: e.javaClass.simpleName)
            Result.retry()
        }
    }
}
