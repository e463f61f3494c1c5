/*
 * Groups shows under one tag and recomputes its hosts and live count on each access.
 */
package radio.rabble.android.data

data class Station(val tag: String, val shows: List<Show>) {
    /**
     * Duplicate hosts are dropped by did, keeping the first in show order.
     */
    val hosts: List<PublicHost> get() = shows.map { it.host }.distinctBy { it.did }
    val liveCount: Int get() = shows.count { it.isLive }
}
