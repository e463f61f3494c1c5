// Stand-in for LiveKit's WebRTC PeerConnection types (no WebRTC here): ICE settings are kept as given.
package livekit.org.webrtc

class PeerConnection private constructor() {
    class IceServer private constructor(
        internal val urls: List<String>,
        internal val username: String,
        internal val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var user = ""
            private var pass = ""

            fun setUsername(username: String): Builder = apply { user = username }

            fun setPassword(password: String): Builder = apply { pass = password }

            fun createIceServer(): IceServer = IceServer(urls, user, pass)
        }

        companion object {
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    /**
     * Holds only ICE servers, unlike WebRTC's RTCConfiguration, which has many other public
     * settings.
     */
    class RTCConfiguration(internal val iceServers: List<IceServer>)
}
