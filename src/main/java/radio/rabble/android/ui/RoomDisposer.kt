package radio.rabble.android.ui

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.room.Room

/** Disconnects and releases the LiveKit room when the effect is disposed. */
class RoomDisposer(
    private val room: Room
) : DisposableEffectResult {
        /**
         * Runs when the effect leaves composition; the room is disconnected before it is released.
         */
        override fun dispose() {
            room.disconnect()
            room.release()
        }
    }
