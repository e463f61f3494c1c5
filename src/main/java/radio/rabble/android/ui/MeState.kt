package radio.rabble.android.ui

import radio.rabble.android.data.Me
import radio.rabble.android.data.MyShows

/** Whether the app is still loading, has failed, or is ready to show the signed-in Me screen. */
sealed interface MeState {
    data object Loading : MeState

    data class Failed(val message: String) : MeState

    /**
     * Ready needs both Me and MyShows; neither alone reaches Ready.
     */
    data class Ready(val me: Me, val shows: MyShows) : MeState
}
