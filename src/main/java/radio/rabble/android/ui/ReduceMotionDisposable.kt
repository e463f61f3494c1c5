/*
 * Compose disposal result that unregisters the reduce-motion observer from its resolver.
 */
package radio.rabble.android.ui

import android.content.ContentResolver

import androidx.compose.runtime.DisposableEffectResult

internal class ReduceMotionDisposable(
    private val resolver: ContentResolver,
    private val observer: ReduceMotionObserver,
) : DisposableEffectResult {
    override fun dispose() {
        resolver.unregisterContentObserver(observer)
    }
}
