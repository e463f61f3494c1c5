/*
 * Content observer that sets a shared flag when the system animator duration scale is exactly
 * zero.
 */
package radio.rabble.android.ui

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings

import androidx.compose.runtime.MutableState

class ReduceMotionObserver(
    private val resolver: ContentResolver,
    private val enabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // A missing setting defaults to 1, leaving the flag false; the flag is written only on
        // change notifications.
        enabled.value =
            Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}
