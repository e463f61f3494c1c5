/*
 * Drives the feedback dialog opened from Home against a StubServer: a blank message is refused, a
 * send while the server is stopped shows the connection error and keeps the dialog, and a send
 * after the restart delivers exactly one report. The checks read the report the server recorded,
 * including the screen context the app attaches.
 */
package radio.rabble.android

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to five seconds for any node whose text contains the string.
     */
    private fun see(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 5000)

    @Test fun blankIsRefusedAFailedSendIsRetriedAndTheReportCarriesItsContext() {
        compose.onNodeWithContentDescription("Report a problem").performClick()
        compose.onNodeWithText("Send report").performClick()
        see("Tell us what happened first.")
        compose.onNode(hasSetTextAction()).performTextInput("The list froze")
        compose.onNodeWithText("Suggestion").performClick()
        // Stopping the server makes the next send fail while the typed text and category stay in
        // the dialog.
        server.stop()
        compose.onNodeWithText("Send report").performClick()
        see("Failed to connect")
        // restart returns a new server, so the field is reassigned before the later checks read
        // from it.
        server = TestServer.restart()
        compose.onNodeWithText("Send report").performClick()
        see("Thanks, got it")
        val report = server.feedback.single()
        assertEquals("The list froze", report.getString("message"))
        // Choosing Suggestion is sent as the category idea.
        assertEquals("idea", report.getString("category"))
        // Sent from Home, the report carries no spaceId.
        assertFalse(report.has("spaceId"))
        assertEquals("home", report.getJSONObject("context").getString("screen"))
    }

    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
