package radio.rabble.android.ui

import radio.rabble.android.RabbleApp

/**
 * Takes the peer id to invite, while the show id stays fixed; the room list and the invite box share it.
 */
internal class InviteCallback(
    private val app: RabbleApp,
    private val showId: String,
) : (String) -> Unit {
    override fun invoke(peerId: String) {
        showScreenInvite(app, showId, peerId)
    }
}
