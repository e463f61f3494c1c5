/*
 * Checks, under Robolectric with native graphics so that pixels can be read, that the appearance
 * control steps from System to Light to Dark and back to System. It also checks that Light and
 * Dark repaint Home's background in their palette's colour, and that Dark still shows after the
 * activity is recreated. The companion starts a stub server once, before the class's tests, and
 * stops it after them.
 */
package radio.rabble.android

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import radio.rabble.android.ui.DarkPalette
import radio.rabble.android.ui.LightPalette
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** A pixel of Home's page background, left of the cards. */
    private fun background() = compose.onRoot().captureToImage().toPixelMap()[5, 300]

    private fun tapTo(label: String) {
        // A substring match finds the control whichever state it currently names.
        compose.onNodeWithContentDescription("Appearance:", substring = true).performClick()
        compose.onNodeWithContentDescription("Appearance: $label").assertExists()
    }

    @Test fun appearanceCyclesRecoloursAndIsKeptForTheNextStart() {
        compose.onNodeWithContentDescription("Appearance: System").assertExists()
        tapTo("Light")
        assertEquals(LightPalette.bg, background())
        tapTo("Dark")
        assertEquals(DarkPalette.bg, background())
        // The activity is torn down and rebuilt, so the two checks below run against a new
        // instance.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Appearance: Dark").assertExists()
        assertEquals(DarkPalette.bg, background())
        // Wraps from Dark back to System, which leaves the setting as the test found it.
        tapTo("System")
    }

    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
