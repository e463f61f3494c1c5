package radio.rabble.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import org.json.JSONObject
import radio.rabble.android.data.ApiException
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.JoinResponse
import radio.rabble.android.data.MicPreference
import radio.rabble.android.data.PublicHost
import radio.rabble.android.data.Show
import radio.rabble.android.data.UserSummary
import radio.rabble.android.ui.RoomMember
import radio.rabble.android.ui.RoomState

private const val STAGE_POLL_MS = 4_000L

/**
 * Limit reported for a duration_limit stop when the show gives no maxShowMinutes.
 */
private const val FALLBACK_MAX_SHOW_MINUTES = 75

/**
 * Process-scoped owner of the single LiveKit connection. Screens observe [state] and register
 * callbacks; the connection outlives the screen that started it.
 */
class RoomHolder(internal val app: RabbleApp) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs state
     * updates without a redispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow<RoomState>(RoomState.Idle)
    val state: StateFlow<RoomState> = _state.asStateFlow()

    // The live LiveKit room. Null between sessions.
    internal var lkRoom: Room? = null
    private var currentShowId: String? = null
    private var callbackShowId: String? = null
    private var roomCallMode = false
    private var eventJob: Job? = null
    private var pollJob: Job? = null
    private var joinJob: Job? = null
    private var onShowPatchCb: ((ShowPatch) -> Unit)? = null
    private var onReactionCb: ((emoji: String, did: String) -> Unit)? = null
    private var onShowUpdatedCb: ((Show) -> Unit)? = null

    /**
     * Output mute is applied as remote playback volume 0 on every subscribed remote audio track,
     * including tracks subscribed after the mute was set.
     */
    private var outputMuted = false

    fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Register the screen currently on display to receive [ShowPatch]es, reactions and [Show]
     * updates. Cleared via [clearScreenCallbacks] only if still owner.
     */
    fun setScreenCallbacks(
        showId: String,
        onShowPatch: ((ShowPatch) -> Unit)?,
        onReaction: ((emoji: String, did: String) -> Unit)?,
        onShowUpdated: ((Show) -> Unit)?,
    ) {
        callbackShowId = showId
        onShowPatchCb = onShowPatch
        onReactionCb = onReaction
        onShowUpdatedCb = onShowUpdated
    }

    fun clearScreenCallbacks(showId: String) {
        // Only the screen that registered last may clear; a screen torn down after another
        // registered leaves the newer callbacks in place.
        if (callbackShowId != showId) return
        callbackShowId = null
        onShowPatchCb = null
        onReactionCb = null
        onShowUpdatedCb = null
    }

    private fun notifyShowPatch(patch: ShowPatch) {
        // Callbacks fire only when the registered screen is showing the Space that is connected,
        // so a screen for another Space gets nothing.
        if (callbackShowId == currentShowId) onShowPatchCb?.invoke(patch)
    }

    private fun notifyReaction(emoji: String, identity: String) {
        if (callbackShowId == currentShowId) onReactionCb?.invoke(emoji, identity)
    }

    private fun notifyShowUpdated(show: Show) {
        if (callbackShowId == currentShowId) onShowUpdatedCb?.invoke(show)
    }

    // ── Join / leave ────────────────────────────────────────────────────────

    /**
     * Join a Space. If connected to a different Space, leaves that one first. When joining on
     * stage with the mic preference enabled but no mic permission, asks for the permission.
     */
    fun joinShow(
        showId: String,
        title: String,
        hostName: String,
        hostDid: String?,
        showIsLive: Boolean,
        showScheduled: Boolean,
        requestMicPermission: () -> Unit,
    ) {
        // Switching Spaces cancels any pending join and ends the old session before the new show
        // id and state are set.
        if (currentShowId != null && currentShowId != showId) {
            joinJob?.cancel()
            lkRoom?.disconnect()
            stopSession()
        }
        currentShowId = showId
        this.hostDid = hostDid
        sessionTitle = title
        sessionHostName = hostName
        // Joining is published before the network call, so observers see progress at once.
        _state.value = RoomState.Joining(showId)
        joinJob = scope.launch {
            try {
                val join = app.api.join(showId)
                // Every role other than "audience" counts as on stage.
                val wantsStage = join.role != "audience"
                // The permission request does not wait for an answer; connectWith checks the
                // permission again, and a later grant turns the mic on through
                // onMicPermissionGranted.
                if (wantsStage && MicPreference.isEnabled(app) && !hasMicPermission()) {
                    requestMicPermission()
                }
                // Joining the same show again (as yourself after listening anonymously) drops the
                // current connection first, as [stage] does; otherwise it stays behind at the server.
                // Its event collection stops first, so its Disconnected cannot end the new session.
                eventJob?.cancel()
                lkRoom?.disconnect()
                connectWith(showId, join, enableMic = wantsStage, showIsLive, showScheduled)
                startStagePoll(showId)
            } catch (e: ApiException) {
                _state.value = RoomState.Failed(
                    showId,
                    e.message ?: e.code,
                    e.code,
                    e.resetsAt,
                )
                Diagnostics.event("room_failed", e.message ?: e.code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: app.getString(R.string.show_error_connect)
                _state.value = RoomState.Failed(showId, msg)
                Diagnostics.event("room_failed", msg)
            }
        }
    }

    fun leave() {
        currentShowId = null
        joinJob?.cancel()
        lkRoom?.disconnect()
        stopSession()
        _state.value = RoomState.Idle
    }

    /**
     * The weekly listen limit was reached: tear down audio and surface a quota failure on
     * [showId]. No-op if the user has since moved to another Space.
     */
    fun leaveForListenLimit(showId: String, message: String, resetsAt: String?) {
        if (currentShowId != showId) return
        currentShowId = null
        joinJob?.cancel()
        lkRoom?.disconnect()
        stopSession()
        _state.value = RoomState.Failed(showId, message, "weekly_listen_limit", resetsAt)
    }

    // ── Mic / hand ──────────────────────────────────────────────────────────

    /**
     * Called once RECORD_AUDIO is granted. No-op when the mic is already on.
     */
    fun onMicPermissionGranted() {
        val s = _state.value as? RoomState.Connected ?: return
        if (s.micOn) return
        scope.launch {
            lkRoom?.localParticipant?.setMicrophoneEnabled(true)
            updateConnected { it.copy(micOn = true) }
            updateForegroundService()
            MicPreference.setEnabled(app, true)
        }
    }

    /** Flips the mic, asking for the mic permission first when it is needed. */
    fun toggleMic(requestMicPermission: () -> Unit) {
        val s = _state.value as? RoomState.Connected ?: return
        // Turning the mic on needs RECORD_AUDIO; turning it off does not.
        if (!s.micOn && !hasMicPermission()) {
            requestMicPermission()
            return
        }
        // The new value comes from the snapshot taken before launch, not from the state at the
        // time the coroutine runs.
        scope.launch { toggleMicCoroutine(s) }
    }

    fun toggleHand() {
        val s = _state.value as? RoomState.Connected ?: return
        // Only signed-in audience members can raise a hand.
        if (s.join.anonymous || s.join.role != "audience") return
        val next = !s.handRaised
        updateConnected { it.copy(handRaised = next) }
        // An empty value clears the attribute; refreshMembers treats only "1" as raised.
        lkRoom?.localParticipant?.updateAttributes(mapOf("hand" to if (next) "1" else ""))
        Diagnostics.event("hand", if (next) "raised" else "lowered")
    }

    // ── Host control ────────────────────────────────────────────────────────

    fun invite(showId: String, identity: String) {
        // The invite is shown at once and rolled back, with a notice, if the request fails.
        updateConnected { it.copy(notice = null, invited = it.invited + identity) }
        scope.launch {
            try {
                app.api.inviteToStage(showId, identity)
            } catch (e: Exception) {
                val msg = e.message ?: app.getString(R.string.show_error_invite)
                updateConnected { it.copy(invited = it.invited - identity, notice = msg) }
            }
        }
    }

    fun stage(
        showId: String,
        action: String,
        requestMicPermission: () -> Unit,
    ) {
        val s = _state.value as? RoomState.Connected ?: return
        updateConnected { it.copy(stageBusy = true, notice = null) }
        scope.launch {
            try {
                val result = app.api.stageAction(showId, action)
                val token = result.token
                val wsUrl = result.wsUrl
                // Without both a token and a URL there is nothing to reconnect with, so only the
                // busy and invite flags are cleared.
                if (token == null || wsUrl == null) {
                    updateConnected { it.copy(stageBusy = false, invitePending = false) }
                    return@launch
                }
                // A response without a role is treated as audience.
                val nextRole = result.role ?: "audience"
                val wantsStage = nextRole != "audience"
                // accept = listener consenting to speak (mic stays off, they toggle talk
                // themselves); other actions going on stage enable the mic.
                val enableMic = wantsStage && action != "accept"
                if (enableMic && !hasMicPermission()) requestMicPermission()
                // The current connection is dropped first, its event collection stopped so its
                // Disconnected cannot end the session; connectWith then reuses the Room or
                // recreates it if the mode changed.
                eventJob?.cancel()
                lkRoom?.disconnect()
                val join = s.join.copy(token = token, wsUrl = wsUrl, role = nextRole)
                connectWith(showId, join, enableMic = enableMic, s.onAir, s.scheduled)
                updateConnected {
                    it.copy(
                        stageBusy = false,
                        notice = if (wantsStage) app.getString(R.string.show_notice_on_stage) else null,
                    )
                }
            } catch (e: Exception) {
                val msg = e.message ?: app.getString(R.string.show_error_stage_action)
                updateConnected { it.copy(stageBusy = false, notice = msg, invitePending = false) }
            }
        }
    }

    /**
     * Host puts the Space on or off air. [reason] is passed along to the server and to the
     * limit-warning bookkeeping.
     */
    fun setOnAir(showId: String, onAir: Boolean, reason: String? = null) {
        updateConnected { it.copy(stageBusy = true, notice = null) }
        scope.launch {
            try {
                val result = app.api.setOnAir(showId, onAir, reason)
                val nowOnAir = result.show.isLive
                updateConnected {
                    it.copy(
                        onAir = nowOnAir,
                        scheduled = it.scheduled && !nowOnAir,
                        stageBusy = false,
                        notice = app.getString(
                            if (nowOnAir) R.string.show_notice_on_air else R.string.show_notice_off_air_stopped,
                        ),
                        // Going on air takes the new end time and cap from the response.
                        endsAt = if (nowOnAir) parseIsoMillis(result.endsAt) else it.endsAt,
                        maxShowMinutes = if (nowOnAir) result.maxShowMinutes else it.maxShowMinutes,
                        limitReachedMinutes = nextLimitReachedMinutes(
                            it.limitReachedMinutes, it.maxShowMinutes, nowOnAir, reason,
                        ),
                    )
                }
                notifyShowUpdated(result.show)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: app.getString(R.string.show_error_on_air_state)
                updateConnected { it.copy(stageBusy = false, notice = msg) }
            }
        }
    }

    // ── Audio ───────────────────────────────────────────────────────────────

    /**
     * Output mute = remote playback volume 0 on every remote audio track (see [outputMuted]).
     */
    fun setMuted(muted: Boolean) {
        outputMuted = muted
        applyMuteToAllRemoteAudio()
        // Reflect the mute state on the shade.
        updateForegroundService()
    }

    private fun applyMuteToAllRemoteAudio() {
        val room = lkRoom ?: return
        room.remoteParticipants.values.forEach { p ->
            p.audioTrackPublications.forEach { (it.second as? RemoteAudioTrack)?.setVolume(if (outputMuted) 0.0 else 1.0) }
        }
    }

    // ── Connection plumbing ─────────────────────────────────────────────────

    /**
     * Creates or reuses the LiveKit Room and connects into the given mode. The audio type is
     * fixed at creation, so a mode change (audience vs. stage) tears down the Room.
     */
    private suspend fun connectWith(
        showId: String,
        join: JoinResponse,
        enableMic: Boolean,
        showIsLive: Boolean,
        showScheduled: Boolean,
    ) {
        val wantsCallMode = join.role != "audience"
        // A new Room is needed when none exists or when the audience/stage mode flips, because the
        // call-versus-media audio type is chosen only in createRoom.
        if (lkRoom == null || wantsCallMode != roomCallMode) {
            lkRoom?.let {
                // The old Room's event collection is cancelled before it disconnects, so its own
                // Disconnected event cannot reach handleRoomEvent and tear down the session that
                // is about to reconnect.
                eventJob?.cancel()
                it.disconnect()
                // Release comes after disconnect; the released Room is then replaced by the one
                // created below.
                it.release()
            }
            val room = createRoom(callMode = wantsCallMode)
            lkRoom = room
            roomCallMode = wantsCallMode
            startEventCollection(room)
        }
        // Non-null here: either the existing Room was kept or the branch above just assigned one.
        val room = lkRoom!!
        room.connect(join.wsUrl, join.token, connectOptionsFor(join))
        // A reused Room, whose collection stopped before its disconnect, collects again.
        if (eventJob?.isActive != true) startEventCollection(room)
        // The mic goes on only when this mode wants it, the stored preference allows it, and the
        // permission is held.
        val micOn = enableMic && MicPreference.isEnabled(app) && hasMicPermission()
        if (micOn) room.localParticipant.setMicrophoneEnabled(true)

        // Read before the new Connected state is written, so a reconnect can tell it follows an
        // earlier session.
        val previous = _state.value as? RoomState.Connected
        // A reconnect keeps the previous on-air/scheduled state; a fresh join uses the show's.
        val onAir = previous?.onAir ?: showIsLive
        val scheduled = previous?.scheduled ?: showScheduled
        // Values from the join payload win; otherwise the previous session's are kept.
        val endsAt = parseIsoMillis(join.endsAt) ?: previous?.endsAt
        val maxShowMinutes = join.maxShowMinutes ?: previous?.maxShowMinutes
        val limitReachedMinutes = previous?.limitReachedMinutes
        // An existing deadline wins; otherwise it is now plus the seconds left, computed as a
        // Long. For example, 1800 seconds left gives now + 1,800,000 ms.
        val listenLimitEndsAt = previous?.listenLimitEndsAt
            ?: join.listenSecondsLeft?.let { System.currentTimeMillis() + it * 1000L }
        _state.value = RoomState.Connected(
            showId = showId,
            join = join,
            sessionTitle = sessionTitle,
            micOn = micOn,
            onAir = onAir,
            scheduled = scheduled,
            endsAt = endsAt,
            maxShowMinutes = maxShowMinutes,
            limitReachedMinutes = limitReachedMinutes,
            listenLimitEndsAt = listenLimitEndsAt,
        )
        // Output mute survives a reconnect inside the same session and resets only on a fresh
        // join.
        if (previous == null) {
            outputMuted = false
        }
        // Reapplied because a recreated Room brings new remote tracks that have not had the volume
        // set.
        applyMuteToAllRemoteAudio()
        refreshMembers()
        updateForegroundService()
    }

    /**
     * Polls the stage status every 4s while connected (skipped for anonymous listeners).
     * Stops when no Connected state remains.
     */
    private fun startStagePoll(showId: String) {
        // At most one poll loop runs at a time.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (true) {
                // The loop ends once the state is no longer Connected.
                val state = _state.value as? RoomState.Connected ?: break
                if (!state.join.anonymous) {
                    // A failed status call is ignored and retried on the next tick.
                    val status = runCatching { app.api.stageStatus(showId) }.getOrNull()
                    if (status != null) {
                        updateConnected {
                            it.copy(
                                onAir = status.onAir,
                                scheduled = it.scheduled && !status.onAir,
                                invitePending = status.pendingInviteFrom != null,
                            )
                        }
                    }
                }
                delay(STAGE_POLL_MS)
            }
        }
    }

    // ── RoomEvent ───────────────────────────────────────────────────────────

    private fun startEventCollection(room: Room) {
        eventJob = scope.launch { collectRoomEvents(room) }
    }

    internal fun handleRoomEvent(event: RoomEvent) {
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
            is RoomEvent.ParticipantAttributesChanged,
            -> refreshMembers()

            is RoomEvent.TrackSubscribed -> {
                // Follow the global mute state for whoever is subscribed right now (see [outputMuted]).
                (event.track as? RemoteAudioTrack)?.setVolume(if (outputMuted) 0.0 else 1.0)
                refreshMembers()
            }

            is RoomEvent.DataReceived -> handleData(event)

            is RoomEvent.Disconnected -> {
                // Checked before stopSession, which does not change the state itself.
                val wasConnected = _state.value is RoomState.Connected
                currentShowId = null
                stopSession()
                if (wasConnected) {
                    // Unexpected disconnect: fall back to idle.
                    _state.value = RoomState.Idle
                }
            }

            else -> {}
        }
    }

    private fun handleData(event: RoomEvent.DataReceived) {
        val s = _state.value as? RoomState.Connected ?: return
        // Payloads are decoded as UTF-8 text.
        val msg = parseRoomDataMessage(String(event.data, Charsets.UTF_8))
        when (msg) {
            is RoomDataMessage.OnAirChanged ->
                updateConnected {
                    // A message without an on-air value keeps the current one.
                    val newOnAir = msg.onAir ?: it.onAir
                    it.copy(
                        onAir = newOnAir,
                        scheduled = it.scheduled && !newOnAir,
                        limitReachedMinutes = nextLimitReachedMinutes(
                            it.limitReachedMinutes, it.maxShowMinutes, newOnAir, msg.reason,
                        ),
                    )
                }

            is RoomDataMessage.SpaceUpdated -> {
                msg.patch.title?.let {
                    sessionTitle = it
                    updateForegroundService()
                }
                notifyShowPatch(msg.patch)
            }

            is RoomDataMessage.StageRemoved -> if (msg.identity == s.join.identity) {
                updateConnected { it.copy(notice = app.getString(R.string.show_notice_moved_to_audience)) }
            }

            is RoomDataMessage.StageInvite -> {
                if (msg.identity == s.join.identity) updateConnected { it.copy(invitePending = true) }
            }

            is RoomDataMessage.StageRoleChanged -> updateConnected {
                it.copy(
                    invited = it.invited - msg.identity,
                    invitePending = if (msg.identity == s.join.identity) false else it.invitePending,
                )
            }

            is RoomDataMessage.StageInviteDeclined -> updateConnected {
                it.copy(
                    invited = it.invited - msg.identity,
                    invitePending = if (msg.identity == s.join.identity) false else it.invitePending,
                )
            }

            is RoomDataMessage.Reaction -> {
                // Reactions with an empty id, and the local participant's own reactions, are
                // dropped.
                if (msg.did.isNotEmpty() && msg.did != s.join.identity) {
                    notifyReaction(msg.emoji, msg.did)
                }
            }

            is RoomDataMessage.HostChanged -> {
                // Room-wide broadcast only.
                if (event.participant == null) {
                    hostDid = msg.host.did
                    sessionHostName = hostDisplayName(msg.host, app.getString(R.string.show_host_fallback))
                    updateConnected { it.copy(notice = app.getString(R.string.show_notice_host_changed, sessionHostName)) }
                    notifyShowPatch(ShowPatch(host = msg.host))
                    refreshMembers()
                    updateForegroundService()
                }
            }

            RoomDataMessage.Unknown -> {}
        }
    }

    // ── Members ─────────────────────────────────────────────────────────────

    private fun refreshMembers() {
        val s = _state.value as? RoomState.Connected ?: return
        val room = lkRoom ?: return
        val participants = buildList {
            add(room.localParticipant)
            addAll(room.remoteParticipants.values)
        }.mapNotNull { p ->
            val id = p.identity ?: return@mapNotNull null
            ParticipantSnapshot(
                identity = id,
                isLocal = p === room.localParticipant,
                name = p.name,
                canPublish = participantCanPublish(p.permissions?.canPublish, p === room.localParticipant, s.join.role),
                speaking = p.isSpeaking,
                micOn = p.isMicrophoneEnabled,
                // Raised hand is the participant attribute "hand" = "1".
                handRaised = p.attributes["hand"] == "1",
                hasAudioPublication = p.audioTrackPublications.isNotEmpty(),
            )
        }
        val derived = buildRoomMembers(participants, hostDid, profiles, s.join, fallbackName = app.getString(R.string.member_fallback_listener))
        // The local participant can publish only when it is a member on stage; derived from the
        // same snapshot as the member list so the two agree.
        val canPublish = derived.members.any { it.isLocal && it.onStage }

        updateConnected {
            it.copy(
                members = derived.members,
                anonymousListeners = derived.anonymousListeners,
                remoteAudio = derived.remoteAudio,
                handRaised = it.handRaised && !canPublish,
            )
        }
        // Lower the hand once the local participant is on stage.
        if (s.handRaised && canPublish) {
            room.localParticipant.updateAttributes(mapOf("hand" to ""))
        }

        // Profiles are fetched only for ids not already cached.
        val missingIds = derived.members.map { it.identity }.filter { it !in profiles }
        if (missingIds.isNotEmpty()) {
            scope.launch {
                val found = runCatching { app.api.users(missingIds) }.getOrNull()
                if (found != null) {
                    // On failure nothing is cached, so the next refresh asks again.
                    profiles = profiles + found.associateBy { it.did }
                    // Cache negative results too (never re-fetch; the fallback name sticks).
                    val notFound = missingIds.filter { it !in profiles }
                    // Ids the server did not return get an empty-name placeholder, so they are not
                    // requested again.
                    profiles = profiles + notFound.associateWith { UserSummary(did = it, handle = "") }
                    // Every id is now cached, so this refresh does not start another fetch.
                    refreshMembers()
                }
            }
        }

        // Mirror the same numbers to diagnostics.
        val current = _state.value as? RoomState.Connected ?: return
        Diagnostics.setRoom(
            currentShowId ?: "",
            current.join.role,
            true,
            current.onAir,
            current.micOn,
            current.members.size,
            current.anonymousListeners,
            current.invitePending,
        )
    }

    // ── Lifecycle helpers ───────────────────────────────────────────────────

    private fun stopSession() {
        // Jobs are cancelled before the Room is released, and all per-session fields are reset so
        // the next join starts clean.
        eventJob?.cancel(); eventJob = null
        pollJob?.cancel(); pollJob = null
        joinJob?.cancel(); joinJob = null
        lkRoom?.release(); lkRoom = null
        roomCallMode = false
        outputMuted = false
        profiles = emptyMap()
        hostDid = null
        // Reset diagnostics room fields.
        Diagnostics.clearRoom()
        stopForegroundService()
    }

    fun updateConnected(transform: (RoomState.Connected) -> RoomState.Connected) {
        // Does nothing when not Connected.
        _state.value = (_state.value as? RoomState.Connected)?.let(transform) ?: return
    }

    internal fun updateForegroundService() {
        val s = _state.value as? RoomState.Connected ?: return
        // Called again each time the title, host, mic or mute changes, with the current values.
        RoomForegroundService.start(app, sessionTitle, sessionHostName, s.micOn, outputMuted)
    }

    private var sessionTitle: String = ""
    private var sessionHostName: String = ""
    private var hostDid: String? = null
    private var profiles: Map<String, UserSummary> = emptyMap()

    private fun stopForegroundService() {
        RoomForegroundService.stop(app)
    }

    private fun createRoom(callMode: Boolean): Room = LiveKit.create(
        app.applicationContext,
        overrides = LiveKitOverrides(
            audioOptions = AudioOptions(
                if (callMode) AudioType.CallAudioType() else AudioType.MediaAudioType(),
            ),
        ),
    )

    /**
     * Builds ConnectOptions from the join's ICE servers. An empty list leaves the SDK defaults
     * untouched.
     */
    private fun connectOptionsFor(join: JoinResponse): ConnectOptions {
        // Without ICE servers the options are left at their defaults.
        if (join.iceServers.isEmpty()) return ConnectOptions()
        val candidates = join.iceServers.map { server ->
            PeerConnection.IceServer.builder(server.urls).apply {
                // Username and password are set only when the server entry has them.
                server.username?.let { setUsername(it) }
                server.credential?.let { setPassword(it) }
            }.createIceServer()
        }
        return ConnectOptions(
            rtcConfig = PeerConnection.RTCConfiguration(candidates),
        )
    }
}

/**
 * The best available host label: display name, else "@handle", else [fallback].
 */
internal fun hostDisplayName(host: PublicHost?, fallback: String): String =
    host?.displayName?.takeIf(String::isNotBlank)
        ?: host?.handle?.takeIf(String::isNotBlank)?.let { "@$it" }
        ?: fallback

/** Apply [patch] over [show]. */
internal fun applyShowPatch(show: Show, patch: ShowPatch): Show = show.copy(
    title = patch.title ?: show.title,
    description = if (patch.descriptionSet) patch.description else show.description,
    tags = patch.tags ?: show.tags,
    host = patch.host ?: show.host,
    musicMood = if (patch.musicMoodSet) patch.musicMood else show.musicMood,
    musicOnStage = if (patch.musicOnStageSet) patch.musicOnStage else show.musicOnStage,
)

/**
 * has() separates an absent key (keep the current value) from an explicit null (clear it); the
 * *Set flags carry this for nullable fields. A missing or non-array tags leaves tags unchanged;
 * musicOnStage defaults to false but applies only when musicOnStageSet.
 */
private fun parseShowPatch(msg: JSONObject): ShowPatch = ShowPatch(
    title = if (msg.has("title")) msg.optString("title") else null,
    descriptionSet = msg.has("description"),
    description = if (msg.has("description") && !msg.isNull("description")) {
        msg.optString("description")
    } else {
        null
    },
    tags = msg.optJSONArray("tags")?.let { array -> List(array.length()) { array.getString(it) } },
    musicMoodSet = msg.has("musicMood"),
    musicMood = if (msg.has("musicMood") && !msg.isNull("musicMood")) {
        msg.optString("musicMood")
    } else {
        null
    },
    musicOnStageSet = msg.has("musicOnStage"),
    musicOnStage = msg.optBoolean("musicOnStage"),
)

/**
 * Parse one room-data message; anything unparseable or unrecognised is [RoomDataMessage.Unknown].
 */
internal fun parseRoomDataMessage(raw: String): RoomDataMessage {
    // Malformed JSON yields Unknown instead of throwing.
    val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return RoomDataMessage.Unknown
    // A missing type reads as "", which falls through to Unknown.
    return when (msg.optString("type")) {
        "reaction" -> RoomDataMessage.Reaction(
            did = msg.
                optString("did"),
            emoji = msg.optString("emoji", "❤️"), // default when the message carries no emoji
        )
        // onAir is only reported when present; an empty reason reads as null.
        "on_air_changed" -> RoomDataMessage.OnAirChanged(
            onAir = if (msg.has("onAir")) msg.optBoolean("onAir") else null,
            reason = msg.optString("reason").ifEmpty { null },
        )
        "stage_role_changed" -> RoomDataMessage.StageRoleChanged(
            identity = msg.optString("identity"),
        )
        // Without a host object the message is dropped.
        "host_changed" -> msg.optJSONObject("host")?.let {
            RoomDataMessage.HostChanged(PublicHost.fromJson(it))
        } ?: RoomDataMessage.Unknown
        // Host-edited live sheet: the changed fields, see [parseShowPatch].
        "space_updated" -> RoomDataMessage.SpaceUpdated(parseShowPatch(msg))
        "stage_invite" -> RoomDataMessage.StageInvite(msg.optString("identity"))
        "stage_invite_declined" -> RoomDataMessage.StageInviteDeclined(msg.optString("identity"))
        "stage_removed" -> RoomDataMessage.StageRemoved(msg.optString("identity"))
        else -> RoomDataMessage.Unknown
    }
}

/**
 * The local participant publishes with an SDK grant or any non-audience role; a remote
 * participant only with an SDK grant (null counts as none).
 */
internal fun participantCanPublish(sdkCanPublish: Boolean?, isLocal: Boolean, role: String): Boolean =
    if (isLocal) (sdkCanPublish ?: false) || role != "audience" else sdkCanPublish == true

/**
 * Roster members, anonymous count and whether any remote audio is published, derived
 * from a participant snapshot. `anon:` identities are only counted; the local identity
 * is left out while joined anonymously. Members are ordered host first, then on stage,
 * then by name.
 */
internal fun buildRoomMembers(
    participants: List<ParticipantSnapshot>,
    hostDid: String?,
    profiles: Map<String, UserSummary>,
    join: JoinResponse,
    fallbackName: String,
): RoomMembersResult {
    // anon: identities are counted here and never become members.
    var anon = 0
    val members = participants.mapNotNull { p ->
        if (p.identity.startsWith("anon:")) {
            anon++
            null
        } else if (p.isLocal && join.anonymous) {
            // Reached only without the anon: prefix, so this participant is dropped without being
            // counted.
            null
        } else {
            // Name chain: profile display name, profile @handle, then join data for the local
            // participant or the participant's name, else fallbackName.
            val profile = profiles[p.identity]
            // A raised hand shows only for members who are not on stage.
            RoomMember(
                identity = p.identity,
                name = profile?.displayName?.takeIf(String::isNotBlank)
                    ?: profile?.handle?.takeIf(String::isNotBlank)?.let { "@$it" }
                    ?: if (p.isLocal) (join.displayName ?: "@${join.handle}")
                    else p.name?.takeIf(String::isNotBlank) ?: fallbackName,
                avatarUrl = profile?.avatarUrl ?: if (p.isLocal) join.avatarUrl else null,
                isHost = p.identity == hostDid,
                onStage = p.canPublish,
                speaking = p.speaking,
                micOn = p.micOn,
                isLocal = p.isLocal,
                handRaised = !p.canPublish && p.handRaised,
            )
        }
    }.sortedWith(
        compareByDescending<RoomMember> { it.isHost }
            .thenByDescending { it.onStage }
            .thenBy { it.name },
    )
    // Checked over every participant, including anon: ones left out of members.
    val remoteAudio = participants.any { !it.isLocal && it.hasAudioPublication }
    return RoomMembersResult(members, anon, remoteAudio)
}

/** ISO-8601 instant string → epoch millis; null when absent or unparseable. */
internal fun parseIsoMillis(iso: String?): Long? =
    iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * Going on air clears the limit notice; a `duration_limit` reason sets it to
 * [maxShowMinutes] (or the fallback); anything else keeps [current].
 */
internal fun nextLimitReachedMinutes(
    current: Int?,
    maxShowMinutes: Int?,
    nextOnAir: Boolean,
    reason: String?,
): Int? =
    when {
        // Checked before the reason, so going on air clears the notice whatever the reason.
        nextOnAir -> null
        // With maxShowMinutes null this gives 75.
        reason == "duration_limit" -> maxShowMinutes ?: FALLBACK_MAX_SHOW_MINUTES
        else -> current
    }

/**
 * Foreground service type: `microphone` while publishing mic audio, otherwise `mediaPlayback`.
 */
internal fun foregroundServiceTypeFor(publishing: Boolean): Int =
    if (publishing) {
        // Mic capture from the foreground service needs the microphone type; listening only claims
        // playback.
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    } else {
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
    }
