/*
 * Compose tests on MainActivity through RabbleNav, covering show details, anonymous and signed-in
 * listening, hand raising and stage invites, host controls and live updates from the server while
 * the app is in the room. Pages are opened by delivering a new intent with a showId extra. Sign-in
 * sets a cookie and then either recreates the activity or finishes the WebView's page by hand,
 * while Peer objects fill the room. until advances the looper's clock by 50 ms at each check, so
 * the room layer's 4 s poll comes due after enough checks. Server state is read through
 * StubServer.participants and blocking app.api calls.
 */
package radio.rabble.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.ui.RoomState
import stubserver.StubServer

/** The show page through RabbleNav: details, listening, the stage, host controls and the room's callbacks. */
@RunWith(RobolectricTestRunner::class)
class ShowScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as RabbleApp
    private val peers = ArrayList<Peer>()

    /** Runs the main looper, where the room layer works and polls every 4 s, until [cond] holds. */
    private fun until(cond: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }
    /**
     * sub selects substring matching; tap passes false to get an exact match.
     */
    private fun see(text: String, sub: Boolean = true) = until { compose.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) {
        see(text, false)
        // The first exact match is used even when several exist.
        val node = compose.onAllNodesWithText(text)[0]
        // performScrollTo fails without a scrollable ancestor, so it is used only inside one.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }
    /**
     * Restricted to dialogs, so a dialog button isn't mixed up with a page button of the same
     * text, such as Leave.
     */
    private fun tapInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /** A deep link; the intent keeps the launch intent's action, or ActivityScenario loses the activity and never closes. */
    private fun open(id: String) = compose.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(compose.activity.intent).putExtra("showId", id))
    }
    /**
     * The cookie is set first and the activity is rebuilt, so the screens start again with that
     * session.
     */
    private fun signIn(handle: String) { TestServer.signIn(handle); compose.activityRule.scenario.recreate() }
    /**
     * Matches CLEO, so it finds the app only after signing in as cleo.example.
     */
    private fun me(showId: String) = server.participants(showId).firstOrNull { it.getString("identity") == CLEO }
    private fun show(id: String) = runBlocking { app.api.show(id) }
    /**
     * Depth-first search through the view tree for the first WebView; null when there is none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @After fun leaveAndRestart() {
        app.roomHolder.leave()
        peers.forEach { it.leave() }
        server.stop()
        // The same port comes back, so the app's base URL stays valid and each test starts from
        // the seed.
        server = TestServer.restart()
    }

    @Test fun showsDetailsAndStatusesAndRetriesAFailedLoad() {
        open("jazz-hour")
        see("Morning Jazz Hour")
        see("Ava Reyes")
        see("Jazz", false)
        see("0 listening · 52 likes · 12 sessions")
        see("ON AIR")
        // Diagnostics.screen holds the route of the page being shown.
        assertEquals("show/jazz-hour", Diagnostics.screen)
        for ((id, pill) in listOf("science-chat" to "Scheduled", "open-mic" to "Off air", "pet-people" to "Replay", "retro-night" to "Ended")) {
            open(id)
            // An exact match, so each status pill is told apart from longer text that contains the
            // same word.
            see(pill, false)
        }
        // The loop ended on retro-night, so these are that page's counts.
        see("58 listeners · 0 likes · 6 sessions")
        server.stop()
        open("newsdesk")
        // With the server down the load fails; the restart on the same port lets Retry load it.
        see("Something went wrong")
        server = TestServer.restart()
        tap("Retry")
        see("The Newsdesk")
    }

    @Test fun listensAnonymouslySignsInAndLeaves() {
        peers += Peer("jazz-hour", "ava.example")
        peers += Peer("jazz-hour", null)
        // Sets the hand attribute directly through the room's update, so this listener shows a
        // raised hand.
        peers += Peer("jazz-hour", "ben.example").apply { call("update", JSONObject().put("attributes", JSONObject().put("hand", "1"))) }
        open("jazz-hour")
        tap("Listen")
        see("Listening without an account")
        // The two are the anonymous Peer and the app itself, which is not yet signed in.
        see("2 listening without an account")
        // Signing in on the server's page while listening: the page joins again as yourself.
        tap("Sign in")
        until { webView(compose.activity.window.decorView) != null }
        val web = webView(compose.activity.window.decorView)!!
        TestServer.signIn("cleo.example")
        // Robolectric's WebView loads nothing, so the page finish is called by hand once the
        // cookie is in place.
        compose.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, "") }
        see("Cleo Park · You")
        // Your anonymous connection is gone: only the other one is counted.
        see("+ 1 without an account")
        // The host peer never turned its mic on, so its description says muted.
        until { compose.onAllNodes(hasContentDescription("Ava Reyes, host, muted")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Ben Okafor, hand raised")).assertExists()
        see("Raised hands")
        tap("Leave")
        see("You'll stop listening.")
        // Leave opens a confirmation, and the dialog's button of the same name ends listening.
        tapInDialog("Leave")
        // The app signed in as cleo.example, so me going null means it left the room at the
        // server.
        until { me("jazz-hour") == null }
        see("Listen", false)
    }

    @Test fun raisesHandDeclinesThenAcceptsInviteTurnsMicOnAndStepsDown() {
        val host = Peer("newsdesk", "ben.example").also { peers += it }
        val invite = { host.call("/api/spaces/newsdesk/stage", JSONObject().put("action", "invite").put("targetIdentity", CLEO)) }
        signIn("cleo.example")
        open("newsdesk")
        tap("Listen")
        tap("Raise hand")
        until { me("newsdesk")?.getJSONObject("attributes")?.optString("hand") == "1" }
        tap("Lower hand")
        until { me("newsdesk")?.getJSONObject("attributes")?.has("hand") == false }
        invite()
        see("You're invited to the stage")
        tapInDialog("Not now")
        // Declining clears the pending invite at the server, checked through the app's own API
        // client.
        until { runBlocking { app.api.stageStatus("newsdesk") }.pendingInviteFrom == null }
        invite()
        see("You're invited to the stage")
        tapInDialog("Join the stage")
        until { me("newsdesk")?.getBoolean("canPublish") == true }
        // The mic asks for RECORD_AUDIO; granted, it goes on at the server.
        tap("Unmute mic")
        val ask = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        // No system dialog appears under Robolectric: the grant is made on the shadow application
        // and the result is delivered to the activity by hand.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        until { me("newsdesk")?.getBoolean("micOn") == true }
        see("Mute mic")
        tap("Leave the stage")
        // Leaving the stage takes away publishing at the server.
        until { me("newsdesk")?.getBoolean("canPublish") == false }
        see("Raise hand")
    }

    @Test fun hostStartsGoesOffAndOnAirEditsAndClaimsAHostlessShow() {
        signIn("ben.example")
        // Started from Home, the page joins by itself (the route's autoJoin).
        tap("Start a show")
        see("Go off air")
        // The cast fails unless the page has already joined the new show's room.
        val id = (app.roomHolder.state.value as RoomState.Connected).showId
        tap("Go off air")
        until { !show(id).isLive }
        tap("Go on air")
        until { show(id).isLive }
        tap("Edit")
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextClearance()
        // An empty title leaves Save disabled.
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        fields[0].performTextReplacement("Late Desk")
        fields[1].performTextReplacement("Night news.")
        fields[2].performTextReplacement("News, Local ")
        tapInDialog("Save")
        see("Night news.")
        // Tags typed as "News, Local " come back as News and Local, which joinToString turns into
        // "News, Local" without the trailing space.
        assertEquals(listOf("Late Desk", "Night news.", "News, Local"), show(id).run { listOf(title, description, tags.joinToString()) })
        // On stage in his own show, Ben is asked before claiming another: his show goes off air.
        open("open-floor")
        tap("Become host")
        see("Switching takes it off air.")
        tapInDialog("Join")
        // Claiming makes BEN the host of open-floor and takes his own show off air.
        until { show("open-floor").host.did == BEN && !show(id).isLive }
        see("Go off air")
    }

    @Test fun pageFollowsTheHostsChangesWhileInTheRoom() {
        peers += Peer("jazz-hour", "ava.example")
        open("jazz-hour")
        tap("Listen")
        until { app.roomHolder.state.value is RoomState.Connected }
        // A PATCH sent with the host's own cookie, outside the app, changes the title at the
        // server.
        val req = Request.Builder().url("${app.baseUrl}/api/spaces/jazz-hour").header("Cookie", TestServer.login("ava.example"))
            .patch(JSONObject().put("title", "Evening Jazz").toString().toRequestBody("application/json".toMediaType()))
        OkHttpClient().newCall(req.build()).execute().close()
        // The new title reaches the page while the app stays in the room.
        see("Evening Jazz")
    }

    companion object {
        const val BEN = "did:plc:ben8w3n1x"
        const val CLEO = "did:plc:cleo5t9r2"
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
