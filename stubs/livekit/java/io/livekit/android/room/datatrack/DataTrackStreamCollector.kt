package io.livekit.android.room.datatrack

import kotlin.collections.IndexedValue
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns indexed drain items into nullable frames, where null marks the end of the stream.
 */
internal class DataTrackStreamCollector(private val downstream: FlowCollector<DataTrackFrame?>) :
    FlowCollector<IndexedValue<DataTrackStream.DrainItem>> {
    override suspend fun emit(value: IndexedValue<DataTrackStream.DrainItem>) {
        val (index, item) = value
        when (item) {
            DataTrackStream.DrainItem.Started -> Unit

            is DataTrackStream.DrainItem.Frame -> {
                // A frame that arrives as the first item (index 0) is never forwarded.
                if (index > 0) {
                    downstream.emit(item.frame)
                }
            }

            DataTrackStream.DrainItem.Ended -> downstream.emit(null)
        }
    }
}
