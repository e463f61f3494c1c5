/*
 * Runs as plain JUnit, without Robolectric. Each test calls one top-level room function with
 * literal inputs and compares the result with assertEquals against a value built directly. snap
 * and join supply the participant and join fixtures, and snap varies only the flags a test names.
 */
package radio.rabble.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import radio.rabble.android.data.JoinResponse
import radio.rabble.android.data.PublicHost
import radio.rabble.android.data.UserSummary

/** The room's pure rules: data messages, the member list and the duration-limit notice. */
class RoomHolderKtTest {
    @Test fun parsesEveryDataMessage() {
        fun p(json: String) = parseRoomDataMessage(json)
        assertEquals(RoomDataMessage.Reaction("did:a", "🔥"), p("""{"type":"reaction","did":"did:a","emoji":"🔥"}"""))
        // The reason string passes through unchanged.
        assertEquals(RoomDataMessage.OnAirChanged(false, "duration_limit"), p("""{"type":"on_air_changed","onAir":false,"reason":"duration_limit"}"""))
        assertEquals(RoomDataMessage.StageRoleChanged("did:a"), p("""{"type":"stage_role_changed","identity":"did:a"}"""))
        assertEquals(RoomDataMessage.StageInvite("did:a"), p("""{"type":"stage_invite","identity":"did:a"}"""))
        assertEquals(RoomDataMessage.StageInviteDeclined("did:a"), p("""{"type":"stage_invite_declined","identity":"did:a"}"""))
        assertEquals(RoomDataMessage.StageRemoved("did:a"), p("""{"type":"stage_removed","identity":"did:a"}"""))
        assertEquals(
            RoomDataMessage.HostChanged(PublicHost("did:h", "h.example", "H")),
            p("""{"type":"host_changed","host":{"did":"did:h","handle":"h.example","displayName":"H"}}"""),
        )
        // An explicit null clears a field; an absent one leaves it alone.
        assertEquals(
            RoomDataMessage.SpaceUpdated(ShowPatch(title = "T", descriptionSet = true, tags = listOf("Jazz"), musicOnStageSet = true)),
            p("""{"type":"space_updated","title":"T","description":null,"tags":["Jazz"],"musicOnStage":false}"""),
        )
    }

    @Test fun dataMessageDefaultsAndUnknowns() {
        // A reaction with no fields gets an empty did and the default emoji.
        assertEquals(RoomDataMessage.Reaction("", "❤️"), parseRoomDataMessage("""{"type":"reaction"}"""))
        // An empty reason is read as none, and a missing onAir stays null.
        assertEquals(RoomDataMessage.OnAirChanged(null, null), parseRoomDataMessage("""{"type":"on_air_changed","reason":""}"""))
        // A host change without a host, an unknown type, a missing type and text that is not JSON
        // all give Unknown; the input is the assertion message, so a failure names it.
        listOf("""{"type":"host_changed"}""", """{"type":"later_kind"}""", "{}", "not json").forEach {
            assertEquals(it, RoomDataMessage.Unknown, parseRoomDataMessage(it))
        }
    }

    @Test fun membersCountAnonymousNameEachAndPutTheHostFirst() {
        val r = buildRoomMembers(
            listOf(
                snap("anon:1", audio = true),
                snap("did:me", local = true, hand = true),
                snap("did:zed", name = "Zed", stage = true, hand = true),
                snap("did:host", name = "ignored", stage = true),
                snap("did:gone", name = " "),
            ),
            hostDid = "did:host",
            profiles = mapOf("did:host" to UserSummary("did:host", "host.example", "Host"), "did:gone" to UserSummary("did:gone", "")),
            join = join,
            fallbackName = "Listener",
        )
        // Traced: the host's profile name replaces the snapshot name, Zed keeps his own name, the
        // nameless local member gets the handle from join, and did:gone, with a blank name and an
        // empty profile handle, gets the fallback. anon:1 is left out of the list.
        assertEquals(listOf("Host", "Zed", "@me.example", "Listener"), r.members.map { it.name })
        assertEquals(listOf(true, false, false, false), r.members.map { it.isHost })
        // A hand shows only off stage.
        assertEquals(listOf(false, false, true, false), r.members.map { it.handRaised })
        // anon:1 is counted here instead, and its audio is what makes remoteAudio true.
        assertEquals(1, r.anonymousListeners)
        assertTrue(r.remoteAudio)
    }

    @Test fun anonymousLocalIsNoMemberAndItsAudioIsNotRemote() {
        // With an anonymous join, the local participant is neither listed nor counted, and its own
        // audio is not remote.
        val r = buildRoomMembers(listOf(snap("guest", local = true, audio = true)), null, emptyMap(), join.copy(anonymous = true), "Listener")
        assertEquals(emptyList<Any>(), r.members)
        assertEquals(0, r.anonymousListeners)
        assertFalse(r.remoteAudio)
    }

    @Test fun limitNoticeFollowsOnAirAndReason() {
        // Back on air clears the notice.
        assertNull(nextLimitReachedMinutes(60, 60, nextOnAir = true, reason = "duration_limit"))
        // Off air for the duration limit with no notice yet, the limit of 60 is used.
        assertEquals(60, nextLimitReachedMinutes(null, 60, nextOnAir = false, reason = "duration_limit"))
        // With neither value, 75 is returned.
        assertEquals(75, nextLimitReachedMinutes(null, null, nextOnAir = false, reason = "duration_limit"))
        // Off air with no reason keeps the current 30.
        assertEquals(30, nextLimitReachedMinutes(30, 60, nextOnAir = false, reason = null))
    }

    /**
     * Supplies did:me and me.example, which name the local member in the tests above.
     */
    private val join = JoinResponse("t", "ws://127.0.0.1/rtc", "audience", "room", "did:me", "me.example")

    /**
     * speaking and micOn are always false, since no test here depends on them.
     */
    private fun snap(id: String, local: Boolean = false, name: String? = null, stage: Boolean = false, hand: Boolean = false, audio: Boolean = false) =
        ParticipantSnapshot(id, local, name, stage, speaking = false, micOn = false, handRaised = hand, hasAudioPublication = audio)
}
