package radio.rabble.android.ui

import radio.rabble.android.data.JoinResponse

/** State of the live-room lifecycle. */
sealed interface RoomState {
    data object Idle : RoomState
    data class Joining(val showId: String) : RoomState
    /**
     * Only showId and join are required, so a new connection starts muted, off air, with no
     * members, notice or invites.
     */
    data class Connected(
        val showId: String,
        val join: JoinResponse,
        val sessionTitle: String = "",
        val members: List<RoomMember> = emptyList(),
        val anonymousListeners: Int = 0,
        val micOn: Boolean = false,
        val onAir: Boolean = false,
        val stageBusy: Boolean = false,
        val notice: String? = null,
        val remoteAudio: Boolean = false,
        val handRaised: Boolean = false,
        val invited: Set<String> = emptySet(),
        val scheduled: Boolean = false,
        /** Epoch millis when the broadcast ends, and the longest a show may run. */
        val endsAt: Long? = null,
        val maxShowMinutes: Int? = null,
        /** Set when the show was stopped at its duration limit (see nextLimitReachedMinutes). */
        val limitReachedMinutes: Int? = null,
        /** Epoch millis when the weekly listen allowance runs out. */
        val listenLimitEndsAt: Long? = null,
        val invitePending: Boolean = false,
    ) : RoomState
    data class Failed(
        val showId: String,
        val message: String,
        val code: String? = null,
        val resetsAt: String? = null,
    ) : RoomState
}
