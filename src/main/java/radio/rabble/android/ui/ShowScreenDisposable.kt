package radio.rabble.android.ui

import androidx.compose.runtime.DisposableEffectResult
import radio.rabble.android.RabbleApp

/** Clears the show's screen callbacks on the room holder when the effect is disposed. */
class ShowScreenDisposable(
    private val app: RabbleApp,
    private val showId: String,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts; clearing is keyed by this show's id.
     */
    override fun dispose() {
        app.roomHolder.clearScreenCallbacks(showId)
    }
}
