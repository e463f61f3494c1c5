/*
 * Models one show as an immutable value and builds it from a parsed JSON object, with listFromJson
 * running each array element through fromJson. The keys id, title and host are required, and
 * org.json throws JSONException if any is missing. Every other key falls back to the same default
 * the constructor declares. forYou is computed from the follow fields rather than read from JSON.
 */
package radio.rabble.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * As a data class, equality and copy() cover every constructor field, including the nested host,
 * replay and followedInRoom values.
 */
data class Show(
    val id: String,
    val slug: String,
    val title: String,
    val description: String? = null,
    val isLive: Boolean = false,
    val status: String = "active",
    val scheduledAt: String? = null,
    val expiresAt: String? = null,
    val listenerCount: Int = 0,
    val speakerCount: Int = 0,
    val reactionCount: Int = 0,
    val likeCount: Int = 0,
    val sessionCount: Int = 0,
    val totalListeners: Int = 0,
    val tags: List<String> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = "",
    val host: PublicHost,
    val shareableUrl: String = "",
    val replay: Replay? = null,
    val reminded: Boolean = false,
    // "For You" surfacing. hostFollowed = the listener follows this host.
    // followedInRoom = followed hosts also in this show.
    val hostFollowed: Boolean = false,
    val hostSubscribed: Boolean = false,
    val isNamedShow: Boolean = false,
    // The listener follows this show by name (independent of the host).
    val showFollowed: Boolean = false,
    val followedInRoom: List<PublicHost> = emptyList(),
    val musicMood: String? = null,
    // Defaults true.
    val musicOnStage: Boolean = true,
) {
    /**
     * This is true if either hostFollowed is set or at least one followed host is in the room. For
     * example, hostFollowed false with one entry in followedInRoom gives true. showFollowed and
     * hostSubscribed do not affect it.
     */
    val forYou: Boolean get() = hostFollowed || followedInRoom.isNotEmpty()

    companion object {
        // In followedInRoom, an element that is not an object gives null from optJSONObject and is
        // dropped by mapNotNull instead of failing. A missing musicOnStage reads as true.
        fun fromJson(o: JSONObject): Show = Show(
            id = o.getString("id"),
            slug = o.optString("slug", ""),
            title = o.getString("title"),
            description = o.optNullableString("description"),
            isLive = o.optBoolean("isLive", false),
            status = o.optString("status", "active"),
            scheduledAt = o.optNullableString("scheduledAt"),
            expiresAt = o.optNullableString("expiresAt"),
            listenerCount = o.optInt("listenerCount", 0),
            speakerCount = o.optInt("speakerCount", 0),
            reactionCount = o.optInt("reactionCount", 0),
            likeCount = o.optInt("likeCount", 0),
            sessionCount = o.optInt("sessionCount", 0),
            totalListeners = o.optInt("totalListeners", 0),
            tags = o.optJSONArray("tags")?.toStringList() ?: emptyList(),
            createdAt = o.optString("createdAt", ""),
            updatedAt = o.optString("updatedAt", ""),
            host = PublicHost.fromJson(o.getJSONObject("host")),
            shareableUrl = o.optString("shareableUrl", ""),
            replay = o.optJSONObject("replay")?.let { Replay.fromJson(it) },
            reminded = o.optBoolean("reminded", false),
            hostFollowed = o.optBoolean("hostFollowed", false),
            hostSubscribed = o.optBoolean("hostSubscribed", false),
            isNamedShow = o.optBoolean("isNamedShow", false),
            showFollowed = o.optBoolean("showFollowed", false),
            followedInRoom = o.optJSONArray("followedInRoom")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(PublicHost::fromJson) }
            } ?: emptyList(),
            // Top-level on Show (not under host).
            musicMood = o.optNullableString("musicMood"),
            musicOnStage = o.optBoolean("musicOnStage", true),
        )

        // This uses getJSONObject, so a single non-object element throws and aborts the whole
        // list. That is stricter than the parsing of followedInRoom.
        fun listFromJson(arr: JSONArray): List<Show> =
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }
}
