package radio.rabble.android

import java.time.Instant

import org.json.JSONObject

import radio.rabble.android.data.JoinResponse
import radio.rabble.android.data.PublicHost
import radio.rabble.android.data.Show
import radio.rabble.android.data.UserSummary
import radio.rabble.android.ui.RoomMember

private const val STAGE_POLL_MS = 4_000L

/**
 * Limit reported for a duration_limit stop when the show gives no maxShowMinutes.
 */
private const val FALLBACK_MAX_SHOW_MINUTES = 75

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
