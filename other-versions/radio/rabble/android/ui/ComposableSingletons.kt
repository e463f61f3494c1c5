package radio.rabble.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Holds the station screen's composable lambdas that capture nothing as singletons, so they
 * aren't allocated again on every recomposition.
 */
internal object ComposableSingletons {
    /**
     * Groups the station screen's lambdas; Kotlin initializes this object on first access, so each
     * lambda is created once and reused.
     */
    object StationScreenKt {
        /** Back arrow icon with the default modifier and tint. */
        internal val `lambda$254351458`: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
