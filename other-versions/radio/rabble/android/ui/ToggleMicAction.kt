/*
 * Binds toggleMic to a no-argument callback over the mic permission launcher, scope, context and
 * both room holders.
 */
package radio.rabble.android.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

private class ToggleMicAction(
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val room: MutableState<RoomState>,
    private val context: android.content.Context,
    private val lkRoom: MutableState<Room?>,
) : () -> Unit {
    /**
     * Holders are passed rather than their values, so toggleMic gets whatever lkRoom holds at
     * click time.
     */
    override fun invoke() { toggleMic(micPermission, scope, room, context, lkRoom) }
}
