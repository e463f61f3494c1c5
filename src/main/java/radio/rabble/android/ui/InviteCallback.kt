package radio.rabble.android.ui

import radio.rabble.android.RabbleApp

/**
 * Takes the peer id to invite, while the show id stays fixed.
 */
internal class InviteCallback(
    private val app: RabbleApp,
    private val showId: String,
) : (String) -> Unit {
    override fun invoke(peerId: String) {
        showScreenInvite(app, showId, peerId)
    }
}
