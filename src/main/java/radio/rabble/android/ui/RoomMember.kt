/*
 * Immutable per-participant room record holding host, stage, speaking, mic, local and raised-hand
 * flags, with handRaised defaulting to false.
 */
package radio.rabble.android.ui

data class RoomMember(
    val identity: String,
    val name: String,
    val avatarUrl: String?,
    val isHost: Boolean,
    val onStage: Boolean,
    val speaking: Boolean,
    val micOn: Boolean,
    val isLocal: Boolean,
    val handRaised: Boolean = false,
)
