/*
 * Turns react into a (String) -> Unit callback that forwards each reaction along with the captured
 * scope, room, avatar positions, floating emoji list, app and show id.
 */
package radio.rabble.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp

private class ShowScreenReactAction(
    private val scope: CoroutineScope,
    private val room: MutableState<RoomState>,
    private val avatarCentres: SnapshotStateMap<String, Offset>,
    private val floating: MutableState<List<FloatingEmoji>>,
    private val app: RabbleApp,
    private val showId: String,
) : (String) -> Unit {
    /**
     * avatarCentres is held by reference, so react gets positions recorded even after this object
     * was built.
     */
    override fun invoke(reaction: String) { react(scope, room, avatarCentres, floating, app, showId, reaction) }
}
