// Stand-in for the LiveKit Android SDK's participants (no audio): state as the stand-in server reports it.
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import org.json.JSONObject

class ParticipantPermission internal constructor(val canPublish: Boolean)

abstract class Participant internal constructor() {
    @Volatile var identity: String? = null
        internal set
    @Volatile var name: String? = null
        internal set
    @Volatile var permissions: ParticipantPermission? = null
        internal set

    /** Always false: there is no audio to speak with. */
    val isSpeaking: Boolean get() = false
    @Volatile var isMicrophoneEnabled: Boolean = false
        internal set
    @Volatile var attributes: Map<String, String> = emptyMap()
        internal set

    /** One audio publication once the mic was turned on with publish permission; muting keeps it. */
    @Volatile var audioTrackPublications: List<Pair<TrackPublication, Track?>> = emptyList()
        internal set

    internal abstract fun newTrack(): Track?

    /** Takes the given state and returns the events for what changed, in order. */
    internal fun update(name: String?, canPublish: Boolean, micOn: Boolean, attributes: Map<String, String>): List<RoomEvent> {
        val out = ArrayList<RoomEvent>()
        this.name = name
        val old = permissions
        if (old?.canPublish != canPublish) {
            permissions = ParticipantPermission(canPublish)
            if (old != null) out += RoomEvent.ParticipantPermissionsChanged()
        }
        if (attributes != this.attributes) {
            this.attributes = attributes
            out += RoomEvent.ParticipantAttributesChanged()
        }
        val published = audioTrackPublications.isNotEmpty()
        when {
            !published && micOn && canPublish -> {
                val track = newTrack()
                audioTrackPublications = listOf(TrackPublication() to track)
                out += RoomEvent.TrackPublished()
                if (track != null) out += RoomEvent.TrackSubscribed(track)
            }
            published && !canPublish -> {
                audioTrackPublications = emptyList()
                out += RoomEvent.TrackUnpublished()
            }
            published && micOn != isMicrophoneEnabled ->
                out += if (micOn) RoomEvent.TrackUnmuted() else RoomEvent.TrackMuted()
        }
        isMicrophoneEnabled = micOn
        return out
    }

    /** [update] from a participant object of the stand-in server. */
    internal fun update(o: JSONObject): List<RoomEvent> = update(
        if (o.isNull("name")) null else o.optString("name"),
        o.optBoolean("canPublish"),
        o.optBoolean("micOn"),
        o.optJSONObject("attributes")?.let { a -> a.keys().asSequence().associateWith { a.optString(it) } } ?: emptyMap(),
    )
}

class RemoteParticipant internal constructor() : Participant() {
    override fun newTrack(): Track = RemoteAudioTrack()
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    override fun newTrack(): Track? = null

    /** Turns the mic on or off at the server (nothing is captured); a refusal leaves it as it was. */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        if (room.sendUpdate(JSONObject().put("micOn", enabled))) {
            room.change(this) { update(name, permissions?.canPublish == true, enabled, attributes) }
        }
    }

    /** Merges [attributes] into this participant's at once (an empty value clears one) and sends them to the server. */
    fun updateAttributes(attributes: Map<String, String>) {
        val merged = (this.attributes + attributes).filterValues { it.isNotEmpty() }
        room.change(this) { update(name, permissions?.canPublish == true, isMicrophoneEnabled, merged) }
        room.sendUpdateLater(JSONObject().put("attributes", JSONObject(attributes)))
    }
}
