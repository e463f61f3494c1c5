/*
 * Gives the reaction picker a one-argument callback: each chosen emoji string goes to
 * showScreenReact together with the room, coroutine scope, avatar centre map, floating-emoji list,
 * app and show id captured here.
 */
package radio.rabble.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp

internal class ReactCallback(
    private val room: RoomState,
    private val scope: CoroutineScope,
    private val avatarCentres: SnapshotStateMap<String, Offset>,
    private val floating: androidx.compose.runtime.MutableState<List<FloatingEmoji>>,
    private val app: RabbleApp,
    private val showId: String,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        showScreenReact(room, scope, avatarCentres, floating, app, showId, emoji)
    }
}
