package radio.rabble.android

import radio.rabble.android.data.MicPreference
import radio.rabble.android.ui.RoomState

/** Flip the local participant's mic and remember the choice. */
suspend fun RoomHolder.toggleMicCoroutine(current: RoomState.Connected) {
    // Flips the passed snapshot's value.
    val next = !current.micOn
    // With no room the call is skipped, but state and preference still flip.
    lkRoom?.localParticipant?.setMicrophoneEnabled(next)
    updateConnected { it.copy(micOn = next) }
    updateForegroundService() // FGS type follows the mic state
    MicPreference.setEnabled(app, next) // remember the choice
}
