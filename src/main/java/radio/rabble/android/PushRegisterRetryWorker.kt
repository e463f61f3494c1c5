package radio.rabble.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import radio.rabble.android.data.Diagnostics

/**
 * Re-attempts push registration in the background while a session exists. A failure is
 * logged to [Diagnostics] and the work is retried.
 */
class PushRegisterRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Returns success rather than retry, so the work ends when there is nothing to register
        // for.
        val app = applicationContext as? RabbleApp ?: return Result.success()
        if (!app.session.hasSession()) return Result.success()
        return try {
            PushRegistration.registerNow(app)
            Result.success()
        } catch (e: Exception) {
            Diagnostics.event("push_register_retry_failed", e.message ?: e.javaClass.simpleName)
            // Any exception reschedules the work under WorkManager's backoff policy.
            Result.retry()
        }
    }
}
