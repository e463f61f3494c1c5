/*
 * Drives the app's RoomHolder under Robolectric against one StubServer shared by the whole class,
 * with Peer objects joining the same rooms over HTTP as host or as anonymous listener. Each test
 * sets a session cookie, calls joinShow and then waits with until. RoomState.Connected shows what
 * the app saw, and server.participants shows what the app did at the server. After each test,
 * leaveAll disconnects the app and every Peer held in peers.
 */
package radio.rabble.android

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.room.track.RemoteAudioTrack
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radio.rabble.android.ui.RoomState
import stubserver.StubServer

/** The app's RoomHolder in a live room with a second participant that the test drives over HTTP ([Peer]). */
@RunWith(RobolectricTestRunner::class)
class RoomHolderTest {
    private val app = ApplicationProvider.getApplicationContext<RabbleApp>()
    private val holder get() = app.roomHolder
    /**
     * Null for any state other than Connected, so conditions written as connected?.x == true stay
     * false until the room is up.
     */
    private val connected get() = holder.state.value as? RoomState.Connected
    /**
     * The server isn't restarted between tests here, so a Peer left out of this list would stay in
     * its room for later tests.
     */
    private val peers = ArrayList<Peer>()

    @After fun leaveAll() {
        holder.leave()
        peers.forEach { it.leave() }
    }

    @Test fun listenerSeesHostAndAnonymousCountThenSwitchesAndLeaves() {
        peers += Peer("jazz-hour", "ava.example")
        peers += Peer("jazz-hour", null)
        TestServer.signIn("cleo.example")
        join("jazz-hour", "Morning Jazz Hour", AVA)
        // The null-handle Peer is the one anonymous listener; the app is signed in, so it isn't
        // counted there.
        until { connected?.members?.any { it.identity == AVA && it.isHost } == true && connected?.anonymousListeners == 1 }

        // The foreground notification names the show; its pause mutes the host's audio.
        peers[0].call("update", JSONObject().put("micOn", true))
        // Read again on each call, and null until the host's first audio publication reaches the
        // app.
        val track = { holder.lkRoom?.remoteParticipants?.get(AVA)?.audioTrackPublications?.firstOrNull()?.second as RemoteAudioTrack? }
        until { track() != null }
        // Pops every recorded service start until null and keeps the newest; last() throws if no
        // service was started.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        // Robolectric doesn't run a started service by itself, so the test builds one from that
        // intent and runs onStartCommand, which posts the notification.
        val service = Robolectric.buildService(RoomForegroundService::class.java, started).create().startCommand(0, 1).get()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Morning Jazz Hour", shown.extras.getCharSequence(Notification.EXTRA_TITLE))
        // savedIntent recovers the Intent inside the notification's only action, and it is
        // delivered as a new start with startId 2.
        service.onStartCommand(shadowOf(shown.actions.single().actionIntent).savedIntent, 0, 2)
        assertEquals(0.0, track()!!.volume, 0.0)

        // Joining another show first leaves this one; leaving empties the other.
        join("open-floor", "Open Floor", null)
        until { connected?.showId == "open-floor" && server.participants("jazz-hour").none { it.getString("identity") == CLEO } }
        holder.leave()
        assertEquals(RoomState.Idle, holder.state.value)
        // The state turns Idle at once, but the server drops the participant later, so this is
        // polled.
        until { server.participants("open-floor").isEmpty() }
    }

    @Test fun invitedListenerAcceptsAndGoesOnStage() {
        val host = Peer("newsdesk", "ben.example").also { peers += it }
        TestServer.signIn("cleo.example")
        join("newsdesk", "The Newsdesk", BEN)
        until { connected != null }
        holder.toggleHand()
        until { me("newsdesk")?.getJSONObject("attributes")?.optString("hand") == "1" }
        host.call("/api/spaces/newsdesk/stage", JSONObject().put("action", "invite").put("targetIdentity", CLEO))
        until { connected?.invitePending == true }

        holder.stage("newsdesk", "accept") {}
        until { connected?.join?.role == "speaker" && connected!!.members.single { it.isLocal }.onStage }
        // The stale token's leave must not drop the new connection.
        Thread.sleep(300)
        // Read after the wait: if the old token's leave had removed the participant, me would be
        // null and the !! would throw.
        val me = me("newsdesk")!!
        assertTrue(me.getBoolean("canPublish"))
        assertFalse(me.getJSONObject("attributes").has("hand") || connected!!.handRaised)
    }

    @Test fun goingOffAirReachesTheListener() {
        val host = Peer("open-mic", "cleo.example").also { peers += it }
        host.call("/api/spaces/open-mic/live", JSONObject().put("action", "start"))
        TestServer.signIn("ben.example")
        join("open-mic", "Open Mic Comedy", CLEO)
        until { connected?.onAir == true && connected?.maxShowMinutes == 75 }
        host.call("/api/spaces/open-mic/live", JSONObject().put("action", "end").put("reason", "duration_limit"))
        until { connected?.onAir == false }
        // Ending with reason duration_limit sets limitReachedMinutes; the test expects the same 75
        // the room reported as maxShowMinutes.
        assertEquals(75, connected!!.limitReachedMinutes)
    }

    private fun join(showId: String, title: String, hostDid: String?) =
        holder.joinShow(showId, title, "Host", hostDid, showIsLive = true, showScheduled = false) {}

    /** The app's own participant at the server, as `/rtc/connect` describes it. */
    private fun me(showId: String) = server.participants(showId).firstOrNull { it.getString("identity") == CLEO }

    /** Runs the main looper, its clock following real time (the stage poll's 4 s come round), until [cond] holds (10 s at most). */
    private fun until(cond: () -> Boolean) {
        // The deadline is in wall time. The condition is checked first, so a condition that
        // already holds returns without any wait.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; room: ${holder.state.value}" }
            Thread.sleep(20)
            // Sleeping and idling by the same 20 ms keeps the looper's clock close to the wall
            // clock, so delayed tasks fall due as real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    companion object {
        const val AVA = "did:plc:ava4k2m7q"
        const val BEN = "did:plc:ben8w3n1x"
        const val CLEO = "did:plc:cleo5t9r2"
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
