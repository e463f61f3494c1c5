/*
 * Checks that MainActivity, started by the compose rule while a StubServer runs for the class,
 * opens on Home with its top bar: the described logo and the signed-out Sign in action.
 */
package radio.rabble.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeWithItsTopBar() {
        compose.onNodeWithContentDescription("Rabble Radio").assertExists()
        compose.onNodeWithText("Sign in").assertExists()
    }

    companion object {
        /**
         * The server is kept only so it can be stopped after the class.
         */
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
