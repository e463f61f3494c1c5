// Stand-in for the LiveKit Android SDK's tracks (no audio): a mic publication and the remote audio track it carries.
package io.livekit.android.room.track

abstract class Track internal constructor()

class RemoteAudioTrack internal constructor() : Track() {
    private var level = 1.0

    /** The playback volume last set; nothing plays here. */
    val volume: Double get() = level

    fun setVolume(volume: Double) {
        level = volume
    }
}

class TrackPublication internal constructor()
