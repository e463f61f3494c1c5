/*
 * Binds room and lkRoom so that toggleHand can serve as a no-argument callback.
 */
package radio.rabble.android.ui

import androidx.compose.runtime.MutableState

private class ToggleHandAction(
    private val room: MutableState<RoomState>,
    private val lkRoom: MutableState<io.livekit.android.room.Room?>,
) : () -> Unit {
    override fun invoke() { toggleHand(room, lkRoom) }
}
