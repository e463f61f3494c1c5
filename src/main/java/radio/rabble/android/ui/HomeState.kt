package radio.rabble.android.ui

import radio.rabble.android.data.Show

/**
 * Whether the app is still loading the show list, has failed, or is ready.
 */
sealed interface HomeState {
    data object Loading : HomeState

    data class Failed(val message: String) : HomeState

    /**
     * An empty show list is still Ready, not Failed.
     */
    data class Ready(val shows: List<Show>) : HomeState
}
