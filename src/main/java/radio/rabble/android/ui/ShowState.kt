/*
 * Represents a show as loading, loaded with its data, or failed with a message.
 */
package radio.rabble.android.ui

import radio.rabble.android.data.Show

/** The show's load state. */
sealed interface ShowState {
    data object Loading : ShowState
    data class Ready(val show: Show) : ShowState
    data class Failed(val message: String) : ShowState
}
