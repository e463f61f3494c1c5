/*
 * Bundles a room's member list, anonymous listener count and remote-audio flag into one value.
 */
package radio.rabble.android

import radio.rabble.android.ui.RoomMember

data class RoomMembersResult(
    val members: List<RoomMember>,
    val anonymousListeners: Int,
    val remoteAudio: Boolean,
)
