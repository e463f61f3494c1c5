package radio.rabble.android.ui

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/** Turns on the local microphone and marks it enabled in the connected
 *  room state. */
suspend fun enableMicrophone(
    lkRoom: MutableState<Room>,
    room: MutableState<RoomState>
) {
            val localParticipant = lkRoom.value.localParticipant
            localParticipant.setMicrophoneEnabled(true)
            // The flag is recorded only after setMicrophoneEnabled returns, and only if the room
            // is still connected at that point.
            val c = room.value as? RoomState.Connected
            if (c != null) room.value = c.copy(micEnabled = true)
        }
