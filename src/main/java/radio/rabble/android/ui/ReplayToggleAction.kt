/*
 * Captures a replay MediaPlayer, its state holders, the recording URL and an error message so a
 * play/pause control can call replayPanelToggle with no arguments.
 */
package radio.rabble.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class ReplayToggleAction(
    private val player: MediaPlayer,
    private val error: MutableState<String?>,
    private val prepared: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val audioUrl: String?,
    private val openRecordingError: String,
    private val playing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The MutableState holders are passed as objects, not their current values, so
     * replayPanelToggle reads and can update the live error, prepared, loading and playing state.
     */
    override fun invoke() {
        replayPanelToggle(
            player,
            error,
            prepared,
            loading,
            audioUrl,
            openRecordingError,
            playing
        )
    }
}
