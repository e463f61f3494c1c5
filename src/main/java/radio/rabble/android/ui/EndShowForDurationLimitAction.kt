/*
 * Wraps room, app and show id in a no-argument callback that runs
 * showScreenEndShowForDurationLimit with them.
 */
package radio.rabble.android.ui

import radio.rabble.android.RabbleApp

internal class EndShowForDurationLimitAction(
    private val room: RoomState,
    private val app: RabbleApp,
    private val showId: String,
) : () -> Unit {
    override fun invoke() {
        showScreenEndShowForDurationLimit(room, app, showId)
    }
}
