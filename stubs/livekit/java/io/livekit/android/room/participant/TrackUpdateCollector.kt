// Stand-in for the LiveKit Android SDK's TrackUpdateCollector, named by TrackUpdateFlowMap (no media here).
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector

/** Sends each track that upstream reports downstream, paired with [publication]; other values are skipped. */
class TrackUpdateCollector<T>(
    private val downstream: FlowCollector<Pair<TrackPublication, Track>>,
    private val publication: TrackPublication,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is Track) downstream.emit(publication to value)
    }
}
