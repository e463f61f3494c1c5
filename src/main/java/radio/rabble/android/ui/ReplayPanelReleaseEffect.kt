package radio.rabble.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/** Releases the MediaPlayer when the panel leaves composition. */
private class ReplayPanelReleaseEffect(
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Exceptions from release are discarded so disposal cannot throw.
        runCatching { player.release() }
    }
}
