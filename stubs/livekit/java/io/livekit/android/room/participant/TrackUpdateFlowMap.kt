package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes each upstream emission to a [TrackUpdateCollector] bound to
 * [trackPublication], which emits publication/track pairs downstream.
 */
class TrackUpdateFlowMap<T>(
    private val upstream: Flow<T>,
    private val trackPublication: TrackPublication
) : Flow<Pair<TrackPublication, Track>> {
    /**
     * Cold flow: each call subscribes to upstream anew, so separate collectors share no emissions.
     */
    override suspend fun collect(collector: FlowCollector<Pair<TrackPublication, Track>>) {
        // A fresh TrackUpdateCollector per collection means no collector instance is shared
        // between subscribers.
        upstream.collect(TrackUpdateCollector(collector, trackPublication))
    }
}
