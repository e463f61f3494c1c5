/*
 * Binds room, app, show id and an Android context into a no-argument callback that runs
 * showScreenLeaveForListenLimit with them when invoked.
 */
package radio.rabble.android.ui

import android.content.Context
import radio.rabble.android.RabbleApp

internal class LeaveForListenLimitAction(
    private val room: RoomState,
    private val app: RabbleApp,
    private val showId: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        showScreenLeaveForListenLimit(room, app, showId, context)
    }
}
