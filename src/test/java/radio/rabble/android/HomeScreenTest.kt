/*
 * Tests Home, the station list opened from a tag chip, and starting a show, all inside
 * MainActivity against a StubServer that is stopped and restarted after every test so sessions and
 * seeded shows do not carry over. restartApp recreates the activity so Home loads again under the
 * current sign-in. noShows writes a temporary file holding an empty JSON object, which
 * TestServer.restart takes as the show data, giving a server with no shows. Failures are produced
 * by stopping the server just before an action and recovering by starting it again.
 */
package radio.rabble.android

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radio.rabble.android.ui.HomeScreen
import radio.rabble.android.ui.RabbleTheme
import stubserver.StubServer

/** Home and Station, and starting a show from Home. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun see(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 5000)
    /**
     * onNode expects exactly one scrollable node, and performScrollToNode scrolls it until a child
     * matching the text is composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performClick()
    private fun restartApp() = compose.activityRule.scenario.recreate()
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun noShows() = File.createTempFile("empty", ".json").apply { writeText("{}") }

    /**
     * restart hands back a new server, so the field is replaced for the next test.
     */
    @After fun freshServer() { server.stop(); server = TestServer.restart() }

    @Test fun listsTheSectionsAndOpensAStationByItsChip() {
        TestServer.signIn("ben.example")
        restartApp()
        see("FOR YOU")
        scrollTo("ON AIR RIGHT NOW")
        scrollTo("POPULAR · OFF AIR & UPCOMING")
        // A chip reads as the tag name and its show count.
        scrollTo("Pets & Animals · 1")
        tap("Pets & Animals · 1")
        // The tag came through the route intact: the station holds its show and no other.
        see("Pets & Their People")
        compose.onNodeWithText("Morning Jazz Hour").assertDoesNotExist()
    }

    @Test fun emptyListTextDependsOnSignIn() {
        server.stop()
        // The empty data file leaves the server with no shows.
        server = TestServer.restart(noShows())
        restartApp()
        see("No shows yet.")
        see("Sign in with Bluesky to start the first one.")
        TestServer.signIn("ben.example")
        restartApp()
        see("Start one and invite people to the stage.")
    }

    @Test fun failedLoadShowsTheErrorAndRetryLoadsAgain() {
        see("ON AIR RIGHT NOW")
        scrollTo("Music · 1 · on air")
        // Stopping the server first makes the station load fail once the chip is tapped.
        server.stop()
        tap("Music · 1 · on air")
        see("Something went wrong")
        // Shows vanished meanwhile: the station now explains it is empty.
        server = TestServer.restart(noShows())
        tap("Retry")
        see("No shows in this station yet.")
        server.stop()
        // Returning to Home reloads it, and that load fails too with the server down.
        back()
        see("Something went wrong")
        server = TestServer.restart()
        tap("Retry")
        // The list comes back where it was scrolled to: the stations.
        see("DISCOVER BY STATION")
    }

    @Test fun failedRefreshKeepsTheList() {
        val app = compose.activity.application as RabbleApp
        val version = mutableStateOf(0)
        compose.runOnUiThread {
            // HomeScreen is set directly so the test owns the version value; raising it makes the
            // screen load again.
            compose.activity.setContent { RabbleTheme { HomeScreen(app.api, app.session, version.value, {}, {}, {}, {}, {}) } }
        }
        see("ON AIR RIGHT NOW")
        // A refresh (as sign-in or sign-out makes) that fails.
        server.stop()
        version.value++
        compose.waitForIdle()
        // waitForIdle does not wait for the request, so the sleep gives it time to fail before the
        // screen is checked.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText("ON AIR RIGHT NOW").assertExists()
        compose.onNodeWithText("Something went wrong").assertDoesNotExist()
    }

    @Test fun startsARecentShowFromTheMenuJoinedAndShowsAFailure() {
        TestServer.signIn("cleo.example")
        restartApp()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Pick a recent show to start"), 5000)
        compose.onNodeWithContentDescription("Pick a recent show to start").performClick()
        // Matching only inside the popup avoids the same title shown elsewhere on Home.
        compose.onNode(hasText("Open Mic Comedy") and hasAnyAncestor(isPopup())).performClick()
        // The room layer resumes on the main looper, which waitUntil alone does not run.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); server.participants("open-mic").any { it.getString("identity") == "did:plc:cleo5t9r2" } }
        back()
        see("Start a show")
        // A new server knows no session: the start is refused and its message shows.
        server.stop()
        server = TestServer.restart()
        tap("Start a show")
        // The start is refused because the new server does not know the earlier session.
        see("Sign in first.")
    }

    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
