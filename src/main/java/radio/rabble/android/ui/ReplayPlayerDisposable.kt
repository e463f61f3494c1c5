/*
 * Returned from a Compose DisposableEffect so the replay MediaPlayer is released when that effect
 * is disposed.
 */
package radio.rabble.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ReplayPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        // Failures while releasing the player are ignored.
        runCatching { player.release() }
    }
}
