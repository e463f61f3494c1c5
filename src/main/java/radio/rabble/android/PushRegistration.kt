/*
 * Registers and unregisters this device's Firebase messaging token with the backend, doing the
 * work in background IO coroutines. Registration runs only for a RabbleApp with a session. A
 * failed attempt logs a diagnostics event and enqueues a unique WorkManager job that runs
 * PushRegisterRetryWorker once a network connection exists. Deregistration ignores every error.
 */
package radio.rabble.android

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import radio.rabble.android.data.Diagnostics
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * FCM token registration/deregistration with the backend.
 */
object PushRegistration {

    /**
     * Fire-and-forget token registration when a session exists. On failure a
     * connected-network WorkManager job retries with exponential backoff.
     */
    fun register(context: Context) {
        // Returns silently if the application context is not a RabbleApp, so nothing is logged or
        // scheduled.
        val app = context.applicationContext as? RabbleApp ?: return
        if (!app.session.hasSession()) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                registerNow(app)
            } catch (e: Throwable) {
                // Falls back to the exception's simple class name when it has no message.
                Diagnostics.event("push_register_failed", e.message ?: e.javaClass.simpleName)
                scheduleRetry(context)
            }
        }
    }

    /**
     * Unregister the current device token from the backend. No-op when
     * [sessionCookie] does not contain `bs_spaces_session`.
     */
    fun deregister(app: RabbleApp, sessionCookie: String?) {
        if (sessionCookie == null || !sessionCookie.contains("bs_spaces_session")) return
        // Fire and forget; failures are ignored.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The token fetch is inside the try too, so a Firebase token failure is also
                // swallowed here.
                app.api.unregisterDevice(currentToken(), sessionCookie)
            } catch (_: Throwable) {
                // Best effort
            }
        }
    }

    internal suspend fun registerNow(app: RabbleApp) {
        app.api.registerDevice(currentToken(), BuildConfig.VERSION_NAME)
    }

    private fun scheduleRetry(context: Context) {
        // The 10-second exponential backoff applies only when the worker asks WorkManager to
        // retry. The waits then grow as about 10 s, 20 s, 40 s.
        val request = OneTimeWorkRequest.Builder(PushRegisterRetryWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE cancels any pending retry under this name, so each new failure leaves just one
        // queued job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            RETRY_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    private const val RETRY_WORK_NAME = "push-token-register-retry"

    /**
     * A token success resumes the caller with the token, and a failure throws the task's exception
     * into the caller's catch block.
     */
    private suspend fun currentToken(): String = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resumeWithException(it) }
    }
}
