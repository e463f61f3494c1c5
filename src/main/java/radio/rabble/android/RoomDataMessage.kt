package radio.rabble.android

import radio.rabble.android.data.PublicHost

/** One data message received in the room; see [parseRoomDataMessage]. */
sealed interface RoomDataMessage {
    data class Reaction(val did: String, val emoji: String) : RoomDataMessage
    /** [onAir] is null when the message did not say. */
    data class OnAirChanged(val onAir: Boolean?, val reason: String?) : RoomDataMessage
    data class StageRoleChanged(val identity: String) : RoomDataMessage
    data class HostChanged(val host: PublicHost) : RoomDataMessage
    data class SpaceUpdated(val patch: ShowPatch) : RoomDataMessage
    data class StageInvite(val identity: String) : RoomDataMessage
    data class StageInviteDeclined(val identity: String) : RoomDataMessage
    data class StageRemoved(val identity: String) : RoomDataMessage
    data object Unknown : RoomDataMessage
}
