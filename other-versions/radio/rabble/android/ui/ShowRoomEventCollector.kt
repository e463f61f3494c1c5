/*
 * Acts as the collector for a stream of LiveKit room events, turning each event into writes on
 * Compose state holders it shares with the screen. Membership, speaker, track, permission and
 * attribute events all hand the same holders to refreshMembers. Data messages are decoded as UTF-8
 * JSON and dispatched on their type, updating the room state, the loaded show or the floating
 * reactions. Data messages are acted on only while the room is Connected, and show updates only
 * while the show is Ready.
 */
package radio.rabble.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import radio.rabble.android.RabbleApp

/** Collects the LiveKit room events for the show screen: membership and
 *  track changes refresh the members, data messages update the room and
 *  show state, and a disconnect returns a connected room to idle. */
class ShowRoomEventCollector(
    private val launchedScope: CoroutineScope,
    private val scope: CoroutineScope,
    private val roomDelegate: MutableState<RoomState>,
    private val stateDelegate: MutableState<ShowState>,
    private val lkRoomDelegate: MutableState<Room>,
    private val profilesDelegate: MutableState<SnapshotStateMap<String, Did>?>,
    private val app: RabbleApp,
    private val avatarCentres: SnapshotStateMap<String, Offset?>,
    private val floatingDelegate: MutableState<List<FloatingReaction>?>,
) : FlowCollector<RoomEvent> {
        /**
         * Runs once per emitted event and returns nothing; every effect is a write to one of the
         * shared state holders.
         */
        override suspend fun emit(value: RoomEvent) {
            val event = value
            // Any event type not matched below falls to the final else and changes nothing.
            when (event) {
                is RoomEvent.Connected,
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected,
                is RoomEvent.ActiveSpeakersChanged,
                is RoomEvent.TrackMuted,
                is RoomEvent.TrackUnmuted,
                is RoomEvent.TrackPublished,
                is RoomEvent.TrackUnpublished,
                is RoomEvent.ParticipantPermissionsChanged,
                is RoomEvent.ParticipantAttributesChanged -> refreshMembers(scope, roomDelegate, stateDelegate, lkRoomDelegate, profilesDelegate, app)
                is RoomEvent.DataReceived -> {
                    // Data that arrives while the room is not Connected is dropped. The captured
                    // connected value is the base for each copy below, so a message changes only
                    // its own fields.
                    val connected = roomDelegate.value as? RoomState.Connected ?: return
                    // Malformed payloads are ignored.
                    val obj = launchedScope.runCatching { JSONObject(String(event.data, Charsets.UTF_8)) }.getOrNull() ?: return
                    // Data messages are JSON objects dispatched on their `type`.
                    when (obj.optString("type")) {
                        "stage_removed" -> {
                            // Only a removal that names our own join identity produces a notice;
                            // removals of other participants leave the room state unchanged.
                            if (obj.optString("identity") == connected.join.identity)
                                roomDelegate.value = connected.copy(notice = "The host moved you back to the audience.")
                        }
                        "on_air_changed" ->
                            roomDelegate.value = connected.copy(onAir = obj.optBoolean("onAir", connected.onAir))
                        "reaction" -> {
                            // Our own reactions are not floated a second time.
                            val did = obj.optString("did")
                            // A missing did reads as an empty string, so reactions without a
                            // sender are dropped along with our own.
                            if (did.isNotEmpty() && did != connected.join.identity) {
                                spawnReaction(
                                    avatarCentres,
                                    scope,
                                    floatingDelegate,
                                    obj.optString("emoji", "❤️"),
                                    did,
                                )
                            }
                        }
                        "space_updated" -> {
                            // Apply the updated fields to the loaded show; absent
                            // fields keep their current values.
                            val show = (stateDelegate.value as? ShowState.Ready)?.show
                                ?: return
                            // A present tags array replaces the whole list, so ["jazz"] turns
                            // ["rock","live"] into ["jazz"]; an absent array keeps the current
                            // tags.
                            val tags = obj.optJSONArray("tags")?.let { arr ->
                                (0 until arr.length()).map { arr.getString(it) }
                            } ?: show.tags
                            // Nullable fields have three cases: an absent key keeps the current
                            // value, an explicit JSON null clears it, and any other value is read
                            // as a string. For example, {"description":null} clears the
                            // description while the title stays as it is.
                            stateDelegate.value = ShowState.Ready(show.copy(
                                title = obj.optString("title", show.title),
                                description = if (!obj.has("description")) show.description
                                              else if (obj.isNull("description")) null
                                              else obj.optString("description"),
                                tags = tags,
                                musicMood = if (!obj.has("musicMood")) show.musicMood
                                            else if (obj.isNull("musicMood")) null
                                            else obj.optString("musicMood"),
                                musicOnStage = if (obj.has("musicOnStage")) obj.optBoolean("musicOnStage", show.musicOnStage)
                                               else show.musicOnStage,
                            ))
                        }
                        else -> Unit
                    }
                }
                is RoomEvent.Disconnected -> if (roomDelegate.value is RoomState.Connected) roomDelegate.value = RoomState.Idle
                else -> Unit
            }
        }
    }
