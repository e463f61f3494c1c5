// Stand-in for the LiveKit Android SDK's room events (no audio): what the stand-in Room reports, in order.
package io.livekit.android.events

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

sealed class RoomEvent {
    class Connected : RoomEvent()
    class ParticipantConnected : RoomEvent()
    class ParticipantDisconnected : RoomEvent()

    /** Never sent: nobody speaks without audio. */
    class ActiveSpeakersChanged : RoomEvent()
    class TrackMuted : RoomEvent()
    class TrackUnmuted : RoomEvent()
    class TrackPublished : RoomEvent()
    class TrackUnpublished : RoomEvent()
    class ParticipantPermissionsChanged : RoomEvent()
    class ParticipantAttributesChanged : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()

    /** A data message; [participant] is null when the server itself sent it. */
    class DataReceived(val data: ByteArray, val participant: RemoteParticipant?) : RoomEvent()
    class Disconnected : RoomEvent()
}

/** A room's events as a hot flow: only collectors present when an event is sent get it. */
class RoomEvents internal constructor() {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events: SharedFlow<RoomEvent> = flow.asSharedFlow()

    internal fun post(event: RoomEvent) {
        flow.tryEmit(event)
    }
}

suspend fun RoomEvents.collect(action: suspend (RoomEvent) -> Unit) {
    events.collect { action(it) }
}
