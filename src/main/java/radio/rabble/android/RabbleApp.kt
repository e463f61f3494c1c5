/*
 * Application object that owns the app-wide service objects and a one-shot crash reporter. baseUrl
 * comes from a system property with a fallback. session, api and roomHolder are each built lazily
 * on first access, and api and session share that base URL. A default uncaught-exception handler
 * writes a crash to a JSON file before handing off. The next start reads that file, deletes it and
 * sends it in the background.
 */
package radio.rabble.android

import android.app.Application
import androidx.work.Configuration
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.RabbleApi
import radio.rabble.android.data.SessionStore

class RabbleApp : Application(), Configuration.Provider {
    /**
     * Read once when the application object is constructed.
     */
    val baseUrl = System.getProperty("rabble.baseUrl") ?: "https://service.example"
    val session by lazy { SessionStore(baseUrl) }
    val api by lazy { RabbleApi(baseUrl, session) }
    val roomHolder by lazy { RoomHolder(this) }

    // WorkManager starts on demand from this configuration (onCreate schedules reminders).
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The handler is installed before the pending report is sent, so a crash during sending is
        // itself recorded.
        installCrashHandler()
        sendPendingCrashReport()
        Reminders.ensureChannel(this)
        Reminders.schedule(this)
    }

    // ── Crash reporting ─────────────────────────────────────────────────────

    private fun crashFile(): File = File(filesDir, "pending-crash.json")

    private fun installCrashHandler() {
        // Captured before replacing it, so the earlier handler still runs after the report is
        // written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val report = JSONObject()
                    .put("exceptionClass", throwable.javaClass.name)
                    .put("message", throwable.message ?: throwable.javaClass.name)
                    .put("stack", throwable.stackTraceToString())
                    .put("screen", Diagnostics.screen)
                crashFile().writeText(report.toString())
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                // With no previous handler, the process is killed rather than left running after
                // an uncaught exception.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    private fun sendPendingCrashReport() {
        CoroutineScope(Dispatchers.IO).launch {
            val file = crashFile()
            if (!file.exists()) return@launch
            // An unreadable or malformed file gives null, and is still deleted on the next line.
            val payload = runCatching { JSONObject(file.readText()) }.getOrNull()
            // Deleting before the send means a failed upload loses the report rather than retrying
            // it.
            file.delete() // single-shot: never queue multiple reports or risk looping
            payload ?: return@launch
            runCatching {
                // Fields missing from the saved JSON fall back to fixed defaults, and any send
                // failure is swallowed.
                api.reportCrash(
                    exceptionClass = payload.optString("exceptionClass", "Unknown"),
                    message = payload.optString("message", "crash"),
                    stack = payload.optString("stack", ""),
                    screen = payload.optString("screen", "launch"),
                )
            }
        }
    }
}
