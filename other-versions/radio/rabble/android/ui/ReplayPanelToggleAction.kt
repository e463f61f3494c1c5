/*
 * Holds the player and its UI state so that toggle can be passed as a no-argument click callback.
 */
package radio.rabble.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

/** Toggles playback of the replay audio. */
private class ReplayPanelToggleAction(
    private val player: MediaPlayer,
    private val error: MutableState<String?>,
    private val prepared: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val audioUrl: String?,
    private val playing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // prepared, loading and playing are all Boolean holders passed by position, so their order
        // must match toggle's.
        toggle(player, error, prepared, loading, audioUrl, playing)
    }
}
