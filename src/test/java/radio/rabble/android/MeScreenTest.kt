/*
 * Tests the Me screen, reached by tapping the signed-in handle on Home. It covers the profile, the
 * hosted and joined show lists, sharing, feedback, logging out, starting a show, and what Me shows
 * once the server no longer knows the session. openMe signs in, recreates the activity so Home
 * picks up the session, opens Me and waits for the hosted-shows header, so later steps start from
 * a loaded list. The server is restarted after every test, which also drops any session it held.
 */
package radio.rabble.android

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radio.rabble.android.data.Diagnostics
import stubserver.StubServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the current activity, so it follows the activity across recreate.
     */
    private val app get() = compose.activity.application as RabbleApp

    private fun see(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 5000)
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun openMe() {
        TestServer.signIn("ben.example")
        compose.activityRule.scenario.recreate()
        see("@ben.example")
        compose.onNodeWithText("@ben.example").performClick()
        // The header with its count shows the hosted list has loaded.
        see("SHOWS YOU HOST · 2")
    }

    @After fun freshServer() { server.stop(); server = TestServer.restart() }

    @Test fun listsProfileAndShowsSharesOpensReportsAndLogsOut() {
        TestServer.signIn("ben.example")
        // Joining before Me opens puts the show into the joined list counted below.
        runBlocking { app.api.join("jazz-hour") }
        openMe()
        compose.onNodeWithText("Ben Okafor").assertExists()
        scrollTo("5 sessions · 37 listeners · 0 likes")
        scrollTo("ON AIR")
        compose.onAllNodesWithContentDescription("Share show")[0].performScrollTo().performClick()
        // Sharing goes through a system chooser that wraps the send intent.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("The Newsdesk", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text ends with the show's link under the app's base URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("${app.baseUrl}/show/newsdesk"))
        scrollTo("Scheduled")
        scrollTo("SHOWS YOU JOINED · 1")
        scrollTo("@ava.example · listened")
        // Opening the joined show leads to its page, and Back returns to Me with the list still in
        // place.
        compose.onNodeWithText("Open").performScrollTo().performClick()
        see("Records, coffee and calls.")
        back()
        see("@ava.example · listened")
        compose.onNodeWithContentDescription("Report a problem").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Share did nothing")
        compose.onNodeWithText("Send report").performClick()
        see("Thanks, got it")
        // A report sent from Me records me as its screen.
        assertEquals("me", server.feedback.single().getJSONObject("context").getString("screen"))
        compose.onNodeWithText("Done").performClick()
        compose.onAllNodesWithText("Log out")[0].performClick()
        see("Sign in")
    }

    @Test fun startsAShowJoinedThenShowsFailuresOnceSignedOut() {
        openMe()
        compose.onAllNodesWithText("Start a show")[0].performClick()
        // The new show's id comes from the current screen recorded in Diagnostics, with the show/
        // prefix removed. The main looper is idled on each poll so the room can connect before Ben
        // appears as a participant.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); server.participants(Diagnostics.screen.removePrefix("show/")).any { it.getString("identity") == "did:plc:ben8w3n1x" } }
        see("Ben Okafor's show")
        back()
        // The started show raises the hosted count from two to three.
        see("SHOWS YOU HOST · 3")
        // A new server knows no session: starting is refused.
        server.stop()
        server = TestServer.restart()
        compose.onAllNodesWithText("Start a show")[0].performClick()
        see("Sign in first.")
        // Signed in again on Home, then the session is lost before Me opens.
        TestServer.signIn("ben.example")
        back()
        // Back leads to Home, which still shows Ben as signed in.
        see("Start something. Others tune in.")
        see("@ben.example")
        server.stop()
        server = TestServer.restart()
        compose.onNodeWithText("@ben.example").performClick()
        // The restarted server has no session, so Me loads as signed out.
        see("Not signed in.")
    }

    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
