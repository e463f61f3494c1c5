package radio.rabble.android.ui

import radio.rabble.android.data.JoinResponse

/** State of the live-room lifecycle. */
sealed interface RoomState {
    data object Idle : RoomState
    data object Joining : RoomState
    /**
     * Only join is required, so a new connection starts muted, off air, with no members, notice or
     * invites.
     */
    data class Connected(
        val join: JoinResponse,
        val members: List<RoomMember> = emptyList(),
        val anonymousListeners: Int = 0,
        val micOn: Boolean = false,
        val onAir: Boolean = false,
        val stageBusy: Boolean = false,
        val notice: String? = null,
        val remoteAudio: Boolean = false,
        val handRaised: Boolean = false,
        val invited: Set<String> = emptySet(),
    ) : RoomState
    data class Failed(val message: String) : RoomState
}
