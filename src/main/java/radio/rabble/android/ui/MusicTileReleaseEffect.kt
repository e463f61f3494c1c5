package radio.rabble.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/** Releases the tile's MediaPlayer when it leaves composition. */
private class MusicTileReleaseEffect(
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps a failing release from throwing out of dispose.
        runCatching { player.release() }
    }
}
