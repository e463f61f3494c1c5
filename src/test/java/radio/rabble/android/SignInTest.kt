/*
 * Tests sign-in through the server's page in a WebView and log-out from the Me screen, each
 * checked against the device tokens the StubServer holds. The WebView loads nothing under
 * Robolectric, so the test signs in with TestServer.signIn and calls the page client's
 * onPageFinished itself.
 */
package radio.rabble.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radio.rabble.android.data.Diagnostics
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as RabbleApp

    /**
     * Matches exact text, waiting up to 5 s.
     */
    private fun see(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 5000)
    /**
     * Depth-first search of the view tree for the first WebView; null when there is none.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    @Test fun signsInThroughTheServerPageAndRegistersForPush() {
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(5000) { webView(compose.activity.window.decorView) != null }
        val web = webView(compose.activity.window.decorView)!!
        val page = shadowOf(web)
        // The page opened is the server's /login on the app's base URL.
        assertEquals("${app.baseUrl}/login", page.lastLoadedUrl)
        // A page that finishes without a session (a refused sign-in) keeps the sign-in screen.
        compose.runOnUiThread { page.webViewClient.onPageFinished(web, page.lastLoadedUrl) }
        compose.waitForIdle()
        // Diagnostics.screen still naming login shows that the app stayed on the sign-in screen.
        assertEquals("login", Diagnostics.screen)
        // The browser's part: the server's session cookie lands in CookieManager, then the page finishes (twice, as
        // after a redirect: only the first one may go back).
        TestServer.signIn("cleo.example")
        compose.runOnUiThread { repeat(2) { page.webViewClient.onPageFinished(web, page.lastLoadedUrl) } }
        see("@cleo.example")
        // Push registration after sign-in sends a device token, which the server stores against
        // the signed-in identity.
        compose.waitUntil(5000) { server.deviceTokens.containsValue("did:plc:cleo5t9r2") }
    }

    @Test fun logOutFromMeClearsTheSessionAndTheDeviceToken() {
        TestServer.signIn("ben.example")
        PushRegistration.register(app)
        compose.waitUntil(5000) { server.deviceTokens.containsValue("did:plc:ben8w3n1x") }
        // The token is registered directly first; recreating the activity then shows the app
        // signed in.
        compose.activityRule.scenario.recreate()
        see("@ben.example")
        compose.onNodeWithText("@ben.example").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Log out").fetchSemanticsNodes().isNotEmpty() }
        // The first match is tapped when the text appears more than once.
        compose.onAllNodesWithText("Log out")[0].performClick()
        see("Sign in")
        assertFalse(app.session.hasSession())
        // Log-out removes the device token at the server as well as the local session.
        compose.waitUntil(5000) { !server.deviceTokens.containsValue("did:plc:ben8w3n1x") }
    }

    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
