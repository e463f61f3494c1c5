// Stand-in for the LiveKit Android SDK (no audio, no WebRTC): creates a Room that talks to the stand-in server.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

object LiveKit {
    /** A new Room; the audio options are taken but nothing plays here. */
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room = Room()
}

class LiveKitOverrides(internal val audioOptions: AudioOptions? = null)

class AudioOptions(internal val audioOutputType: AudioType)

sealed class AudioType {
    class CallAudioType : AudioType()
    class MediaAudioType : AudioType()
}

/** ICE settings for the connection; kept as given (there is no peer connection here). */
class ConnectOptions(internal val rtcConfig: PeerConnection.RTCConfiguration? = null)
