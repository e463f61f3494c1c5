package radio.rabble.android

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

internal suspend fun RoomHolder.collectRoomEvents(room: Room) {
    // !== compares identity, so only the same Room instance counts as current.
    room.events.events.collect { event ->
        // A Disconnected from a room that is no longer the current one is dropped;
        // every other event is handled.
        if (event is RoomEvent.Disconnected && lkRoom !== room) {
            return@collect
        }
        handleRoomEvent(event)
    }
}
