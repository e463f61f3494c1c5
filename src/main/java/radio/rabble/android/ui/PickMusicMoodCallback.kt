/*
 * Turns a mood choice into a call to showScreenPickMusicMood, capturing room, show state,
 * coroutine scope, app, show id and both busy flags so the picker supplies only the mood.
 */
package radio.rabble.android.ui

import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp

internal class PickMusicMoodCallback(
    private val room: RoomState,
    private val state: androidx.compose.runtime.MutableState<ShowState>,
    private val scope: CoroutineScope,
    private val musicStageBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val app: RabbleApp,
    private val showId: String,
    private val moodBusy: androidx.compose.runtime.MutableState<Boolean>,
) : (String?) -> Unit {
    /**
     * A null mood is passed through unchanged as the last argument.
     */
    override fun invoke(mood: String?) {
        showScreenPickMusicMood(
            room,
            state,
            scope,
            musicStageBusy,
            app,
            showId,
            moodBusy,
            mood
        )
    }
}
