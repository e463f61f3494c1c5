/*
 * Compose UI tests on MainActivity under Robolectric, each opening a show page as a deep link does
 * and checking both the screen and the server's state. ShadowMediaPlayer's create listener gathers
 * every MediaPlayer the app makes into players, so tests can watch a player reach STARTED, PAUSED
 * or END. The helpers wait by idling the main looper inside compose.waitUntil, and they tap only
 * clickable nodes after scrolling to them. After each test the app and the peers leave, and the
 * server is restarted on the same port, so follows, moods and limits don't carry over.
 */
package radio.rabble.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import radio.rabble.android.data.Music
import radio.rabble.android.ui.RoomState
import stubserver.StubServer

/** The show page's music, reactions, replay, off-air prompt and weekly listen limit. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShowScreenPartsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as RabbleApp
    private val room get() = app.roomHolder.state.value
    /**
     * Filled by the create listener in creation order, so last() is the newest player; each new
     * test instance starts with it empty.
     */
    private val players = ArrayList<ShadowMediaPlayer>()
    private val peers = ArrayList<Peer>()

    @Before fun watchPlayers() = ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }

    @After fun leaveAndRestart() {
        app.roomHolder.leave()
        peers.forEach { it.leave() }
        server.stop()
        // The stopped server's port is reused, so the app keeps its base URL while each test
        // starts again from the seed.
        server = TestServer.restart()
    }

    /**
     * Signs in as [handle] (null: stays signed out) and opens the show as a deep link does; the intent is the launch
     * one plus the extra, as ActivityScenario only knows its activity by an intent equal to the one it started.
     */
    private fun open(showId: String, handle: String?) {
        handle?.let(TestServer::signIn)
        val intent = Intent(compose.activity.intent).putExtra("showId", showId)
        // Delivered through onNewIntent on the UI thread, to the activity that is already running.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
    }
    /**
     * Each check first drains the main looper, so work posted there runs before cond is read; it
     * fails after 10 s.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = until { has(text) }
    private fun tap(text: String) {
        until { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one clickable match, and the scroll brings the node on screen
        // before the click.
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Blocks on the app's own API client to read the server's current view of the show.
     */
    private fun show(id: String) = runBlocking { app.api.show(id) }

    /** After [send], the floating [emoji] rises from [name]'s avatar in the room (the clock held, so it has not moved yet). */
    private fun assertFloatsFrom(emoji: String, name: String, send: () -> Unit) {
        // With the clock held, frames move only through advanceTimeByFrame, so the emoji's
        // animation stays at its start.
        compose.mainClock.autoAdvance = false
        send()
        // The reaction buttons show the same emoji but are clickable, so leaving out click actions
        // keeps only the floating emoji.
        val floating = hasText(emoji) and !hasClickAction()
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(floating).fetchSemanticsNodes().isNotEmpty() }
        // One more frame, so the emoji is laid out before its bounds are read.
        compose.mainClock.advanceTimeByFrame()
        val e = compose.onNode(floating).getUnclippedBoundsInRoot()
        // The avatar's two-letter initials, found under the node whose description holds the name;
        // the unmerged tree keeps that text as its own node.
        val avatar = hasText(name.take(2).uppercase()) and hasAnyAncestor(hasContentDescription(name, substring = true))
        val a = compose.onNode(avatar, useUnmergedTree = true).getUnclippedBoundsInRoot()
        compose.mainClock.autoAdvance = true
        // The emoji's box is placed 16dp up and left of its origin.
        assertEquals((a.left + a.right).value / 2, e.left.value + 16, 16f)
        assertEquals((a.top + a.bottom).value / 2, e.top.value + 16, 16f)
    }

    @Test fun hostPicksAMoodPutsMusicOnAndOffStageAndItPlaysWhileThePageIsUp() {
        // Every player reports a 180 s duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        val track = Music.playlist(Music.mood("lounge")!!, "open-mic")[0]
        val url = DataSource.toDataSource(Music.url(app.baseUrl, track))
        // Only the newest player counts, and only while it is started on this track's URL, so an
        // earlier released player can't satisfy it.
        val playing = { players.lastOrNull()?.takeIf { it.state == State.STARTED && it.dataSource == url } }
        open("open-mic", "cleo.example")
        tap("Open studio")
        tap("Lounge")
        see("Now playing: ${track.guestName}")
        see(track.attribution)
        until { playing() != null }
        val first = playing()!!
        tap("No music")
        // Choosing no music must both release the player and clear the show's mood at the server.
        until { first.state == State.END && show("open-mic").musicMood == null }
        tap("Lounge")
        until { playing() != null && show("open-mic").musicMood == "lounge" }
        tap("Remove music")
        // Taking the music off stage releases the newest player, and the server records the
        // change.
        until { players.last().state == State.END && !show("open-mic").musicOnStage }
        tap("Put the music on stage")
        until { playing() != null && show("open-mic").musicOnStage }
        val last = playing()!!
        back()
        until { last.state == State.END }
    }

    @Test fun reactionsReachTheServerAndFloatFromTheSendersAvatar() {
        val ava = Peer("jazz-hour", "ava.example").also { peers += it }
        open("jazz-hour", "ben.example")
        tap("Listen")
        until { compose.onAllNodesWithContentDescription("React with 🔥", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val react = compose.onNodeWithContentDescription("React with 🔥", useUnmergedTree = true).performScrollTo()
        assertFloatsFrom("🔥", "Ben Okafor") { react.performClick() }
        until { show("jazz-hour").reactionCount == 1 }
        // A reaction posted by the Peer reaches the app through the room and rises from that
        // sender's avatar.
        assertFloatsFrom("👋", "Ava Reyes") { ava.call("/api/spaces/jazz-hour/reactions", JSONObject().put("emoji", "👋")) }
    }

    @Test fun replayPlaysAndPausesShowsItsErrorAndIsReleasedWithThePage() {
        var prepareDelay = -1
        // The provider reads prepareDelay at each call, so setting it to 0 later applies to media
        // info asked for after that.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, prepareDelay) }
        open("pet-people", null)
        tap("Play")
        see("Opening…")
        // Exactly one player exists at this point, and the later steps keep watching that same
        // object.
        val player = players.single()
        assertEquals(DataSource.toDataSource(app.baseUrl + "/replays/rec-pet-people-1.m4a"), player.dataSource)
        // Fires the player's error callback on the UI thread, as a failed open would.
        compose.runOnUiThread { player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        see("Could not open the recording.")
        prepareDelay = 0
        tap("Play")
        tap("Pause")
        until { player.state == State.PAUSED }
        tap("Play")
        until { player.state == State.STARTED }
        compose.onNodeWithText("Could not open the recording.").assertDoesNotExist()
        back()
        until { player.state == State.END }
    }

    @Test fun offAirPromptNotifiesFollowsHostAndShowAndShares() {
        open("science-chat", "dan.example")
        see("This show starts")
        tap("Notify me")
        see("You'll be notified when this show goes on air.")
        compose.onNode(hasText("You'll be notified") and hasClickAction()).assertExists()
        // Notify me asked for the notification permission and only that one.
        assertEquals(POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        tap("Follow host")
        see("You'll be notified when Ben Okafor goes live.")
        tap("Follow Science Chat")
        see("You'll be notified when this show goes live.")
        val s = show("science-chat")
        // All three choices are read back from the server, not only from the screen.
        assertTrue(s.reminded && s.hostFollowed && s.showFollowed)
        compose.onNodeWithContentDescription("Share this show").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text holds the title and the show's URL on the
        // app's base URL.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("Science Chat on Rabble Radio\n${app.baseUrl}/show/science-chat", text)
    }

    @Test fun weeklyListenLimitRefusesTheJoinAndEndsListeningWhenItRunsOut() {
        // Equal second and third values make the server refuse the join outright.
        server.setListenLimit("ben.example", 600, 600)
        open("jazz-hour", "ben.example")
        tap("Listen")
        see("You've reached this week's listening limit.")
        see("Resets ")
        // This is a cast, so any state other than Failed fails the test here.
        assertEquals("weekly_listen_limit", (room as RoomState.Failed).code)
        // With a lower third value the join goes through and the page shows the time left, until
        // the limit ends the listening.
        server.setListenLimit("ben.example", 600, 597)
        tap("Listen")
        see("of listening left this week")
        // The as? is needed because the state passes through Connected first; both the failure
        // code and an emptied room are required.
        until { (room as? RoomState.Failed)?.code == "weekly_listen_limit" && server.participants("jazz-hour").isEmpty() }
        see("You've reached this week's listening limit.")
    }

    companion object {
        /**
         * leaveAndRestart replaces this after each test, and stopServer stops whichever instance
         * is current.
         */
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
