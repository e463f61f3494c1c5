/*
 * Binds joinShow to a no-argument callback. Each call passes the held state objects, not snapshots
 * of their values, so later changes to room, lkRoom, showState or profiles reach joinShow.
 */
package radio.rabble.android.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp
import radio.rabble.android.data.UserSummary

private class JoinShowAction2(
    private val scope: CoroutineScope,
    private val room: MutableState<RoomState>,
    private val app: RabbleApp,
    private val showId: String,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val context: android.content.Context,
    private val roomCallMode: MutableState<Boolean>,
    private val lkRoom: MutableState<Room?>,
    private val showState: MutableState<ShowState?>,
    private val profiles: MutableState<Map<String, UserSummary>>,
) : () -> Unit {
    /**
     * No guard or memo sits here, so every invocation triggers a fresh joinShow call.
     */
    override fun invoke() { joinShow(scope, room, app, showId, micPermission, context, roomCallMode, lkRoom, showState, profiles) }
}
