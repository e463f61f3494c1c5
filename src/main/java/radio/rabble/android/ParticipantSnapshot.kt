package radio.rabble.android

/**
 * A read-only view of a local or remote participant in a show, with the fields a screen
 * needs for presentation.
 */
data class ParticipantSnapshot(
    val identity: String,
    val isLocal: Boolean,
    val name: String?,
    val canPublish: Boolean,
    val speaking: Boolean,
    val micOn: Boolean,
    val handRaised: Boolean,
    val hasAudioPublication: Boolean,
)
