// Stand-in for the LiveKit Android SDK's data-track types, named by DataTrackStreamCollector (no media here).
package io.livekit.android.room.datatrack

class DataTrackFrame(val payload: ByteArray)

interface DataTrackStream {
    sealed interface DrainItem {
        data object Started : DrainItem
        class Frame(val frame: DataTrackFrame) : DrainItem
        data object Ended : DrainItem
    }
}
