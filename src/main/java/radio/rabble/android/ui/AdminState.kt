package radio.rabble.android.ui

import radio.rabble.android.data.AdminOverviewResponse

/** Loading lifecycle for the admin overview. */
sealed interface AdminState {
    /**
     * Still fetching, so there is nothing to show yet.
     */
    data object Loading : AdminState
    /**
     * Loading succeeded, and [data] holds the overview response.
     */
    data class Ready(val data: AdminOverviewResponse) : AdminState
    /** Loading failed; [message] describes the error. */
    data class Failed(val message: String) : AdminState
}
