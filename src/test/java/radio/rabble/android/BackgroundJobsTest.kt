/*
 * Exercises the app's background paths under Robolectric against one StubServer shared by the
 * whole class: the reminder poll worker, the push-token retry worker, the messaging service, show
 * ids delivered by intent, and crash reports saved to disk and sent on the next start. Workers are
 * run directly through TestListenableWorkerBuilder instead of waiting for WorkManager's schedule.
 * Sign-in goes through TestServer.signIn, and staleSession plants a session cookie the server does
 * not accept. The companion installs its own default uncaught-exception handler before any test
 * runs, so the crash test can see what the app forwards to that handler.
 */
package radio.rabble.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radio.rabble.android.data.Diagnostics
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * An empty rule launches no activity; each test that needs the UI starts MainActivity itself
     * through launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, so every access returns the application of the test
     * currently running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<RabbleApp>()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Reads the title extra of every notification posted so far, in posting order, so a test can
     * compare the whole list at once.
     */
    private fun titles() = shadowOf(notifications).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
    /**
     * Builds the worker against the real application and blocks on its future, returning the
     * Result the worker reported.
     */
    private fun work(cls: Class<out ListenableWorker>) = TestListenableWorkerBuilder.from(app, cls).build().startWork().get()
    /**
     * The showId extra is put even when it is null, so a plain launch carries no show to open.
     */
    private fun launch(showId: String? = null) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("showId", showId))
    /**
     * Calls onNewIntent on the running activity, the path a show link takes when the app is
     * already open.
     */
    private fun deliver(scenario: ActivityScenario<MainActivity>, intent: Intent) =
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
    /**
     * The Back check tells a show page apart from a list that also contains the title.
     */
    private fun seeShowPage(title: String) {
        compose.waitUntil(5000) { runCatching { compose.onNodeWithText(title).assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Back").assertExists()
    }
    /**
     * Sets a session cookie value that the server does not accept, so calls are made as signed in
     * but are rejected.
     */
    private fun staleSession() = CookieManager.getInstance().setCookie(app.baseUrl, "bs_spaces_session=unknown")

    @Test fun dueReminderPostsOnAirAndItsTapOpensTheShow() {
        // The periodic poll must already be enqueued by app start-up, before the test does
        // anything.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminder-poll").get().single().state)
        assertNotNull(notifications.getNotificationChannel(Reminders.CHANNEL_ID))
        TestServer.signIn("ben.example")
        // Without this grant, posting the notification is not allowed.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        server.markReminderDue("ben.example", "science-chat")
        val scenario = launch()
        assertEquals(Result.success(), work(ReminderWorker::class.java))
        assertEquals(listOf("Science Chat is on air"), titles())
        // Takes the saved intent behind the notification's PendingIntent and hands it to the open
        // activity, as a tap on the notification would.
        deliver(scenario, shadowOf(shadowOf(notifications).allNotifications.single().contentIntent).savedIntent)
        seeShowPage("Science Chat")
    }

    @Test fun showIdOpensTheShowAtLaunchAndEachTimeItComes() {
        val scenario = launch("newsdesk")
        seeShowPage("The Newsdesk")
        // Running twice shows that every new intent opens its show, not only the first one after
        // launch.
        repeat(2) {
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Sign in").assertExists()
            deliver(scenario, Intent(app, MainActivity::class.java).putExtra("showId", "jazz-hour"))
            seeShowPage("Morning Jazz Hour")
        }
    }

    @Test fun pushPostsShowNotificationsAndANewTokenIsRegistered() {
        // Confirms the manifest declares the messaging service for Firebase's event action.
        val declared = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(RabbleMessagingService::class.java.name, declared.single().serviceInfo.name)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val service = Robolectric.buildService(RabbleMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("showId" to "jazz-hour")))
        service.onMessageReceived(RemoteMessage(mapOf("showId" to "newsdesk"), RemoteMessage.Notification("The Newsdesk", "@ben.example")))
        // The data-only message posts nothing here; only the message that carries a notification
        // produces a title.
        assertEquals(listOf("The Newsdesk is on air"), titles())
        TestServer.signIn("ben.example")
        service.onNewToken("rotated")
        // compose.waitUntil is used only as a polling wait; it ends once the server has stored a
        // token for Ben's DID.
        compose.waitUntil(5000) { server.deviceTokens.containsValue(BEN) }
    }

    @Test fun failuresAreRecordedAndRetriedWhileSignedInAndDroppedSignedOut() {
        // Signed out, both workers succeed, so neither asks to be run again.
        assertEquals(Result.success(), work(ReminderWorker::class.java))
        assertEquals(Result.success(), work(PushRegisterRetryWorker::class.java))
        staleSession()
        // With a rejected session, the poll asks to be retried and records its failure in
        // diagnostics.
        assertEquals(Result.retry(), work(ReminderWorker::class.java))
        assertTrue(Diagnostics.collect(app).toString().contains("reminder_poll_failed"))
        // Registering with the rejected session fails, which should enqueue the unique retry work
        // awaited below.
        PushRegistration.register(app)
        val wm = WorkManager.getInstance(app)
        compose.waitUntil(5000) { wm.getWorkInfosForUniqueWork("push-token-register-retry").get().isNotEmpty() }
        assertEquals(Result.retry(), work(PushRegisterRetryWorker::class.java))
        TestServer.signIn("cleo.example")
        // Once signed in, the retry succeeds and the token is stored under Cleo's DID.
        assertEquals(Result.success(), work(PushRegisterRetryWorker::class.java))
        assertTrue(server.deviceTokens.containsValue("did:plc:cleo5t9r2"))
    }

    @Test fun developerCardCrashIsSentOnceOnTheNextStartAndACorruptReportDropped() {
        TestServer.signIn("dan.example")
        launch()
        compose.waitUntil(5000) { runCatching { compose.onNodeWithText("@dan.example").performClick() }.isSuccess }
        val label = app.getString(R.string.me_debug_crash_label)
        compose.waitUntil(5000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label)) }.isSuccess }
        // The click rethrows the crash wrapped by the test framework, so the cause chain is walked
        // down to the original throwable.
        val crash = generateSequence(runCatching { compose.onNodeWithText(label).performClick() }.exceptionOrNull()!!) { it.cause }.last()
        // The default handler is now the app's, which saves the crash before passing it on.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, passedOn)
        val file = File(app.filesDir, "pending-crash.json")
        assertTrue(file.exists())
        // Calling onCreate again stands in for the next start, which sends the pending report and
        // then deletes the file.
        app.onCreate() // the next start
        compose.waitUntil(5000) { !file.exists() && server.crashes.isNotEmpty() }
        assertEquals("Test crash from the developer card", server.crashes.single().getString("message"))
        // An unreadable report must be deleted without being sent, so the server's count stays at
        // one.
        file.writeText("{not json")
        app.onCreate()
        compose.waitUntil(5000) { !file.exists() }
        assertEquals(1, server.crashes.size)
    }

    companion object {
        /**
         * The DID the server gives ben.example, used to find his registered token.
         */
        private const val BEN = "did:plc:ben8w3n1x"
        private lateinit var server: StubServer
        /** What the platform's own handler, which RabbleApp keeps, was handed. */
        private var passedOn: Throwable? = null
        @BeforeClass @JvmStatic fun startServer() {
            server = TestServer.start()
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
