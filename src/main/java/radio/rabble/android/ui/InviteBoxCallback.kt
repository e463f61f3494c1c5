package radio.rabble.android.ui

import radio.rabble.android.RabbleApp

/**
 * Forwards exactly as InviteCallback does, with only the peer id varying per call.
 */
internal class InviteBoxCallback(
    private val app: RabbleApp,
    private val showId: String,
) : (String) -> Unit {
    override fun invoke(peerId: String) {
        showScreenInvite(app, showId, peerId)
    }
}
