/*
 * Adapts pickMusicMood to a (String?) -> Unit callback, where the chosen mood may be null.
 */
package radio.rabble.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp

private class PickMusicMoodAction(
    private val room: MutableState<RoomState>,
    private val showState: MutableState<ShowState?>,
    private val scope: CoroutineScope,
    private val musicStageBusy: MutableState<Boolean>,
    private val app: RabbleApp,
    private val showId: String,
    private val moodBusy: MutableState<Boolean>,
) : (String?) -> Unit {
    /**
     * musicStageBusy and moodBusy share one type, so swapping them here would still compile but
     * would hand over the wrong flag.
     */
    override fun invoke(mood: String?) { pickMusicMood(room, showState, scope, musicStageBusy, app, showId, moodBusy, mood) }
}
