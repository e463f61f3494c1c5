/*
 * Wraps invite as a (String) -> Unit callback, so one instance can be handed out as a per-user
 * invite handler.
 */
package radio.rabble.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp

private class InviteAction(
    private val scope: CoroutineScope,
    private val room: MutableState<RoomState>,
    private val app: RabbleApp,
    private val showId: String,
) : (String) -> Unit {
    /**
     * The user id is the only per-call value; everything else is fixed when the object is built.
     */
    override fun invoke(userId: String) { invite(scope, room, app, showId, userId) }
}
