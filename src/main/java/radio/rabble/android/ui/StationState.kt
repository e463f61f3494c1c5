/*
 * Has the same three-state shape as the show state, but Ready carries the station's list of shows.
 */
package radio.rabble.android.ui

import radio.rabble.android.data.Show

/** The station's load state. */
sealed interface StationState {
    data object Loading : StationState
    data class Ready(val shows: List<Show>) : StationState
    data class Failed(val message: String) : StationState
}
