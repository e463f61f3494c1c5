// Stand-in for the app's server: the in-memory records it keeps (users, shows, room participants, join grants).
package stubserver

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal fun now(): String = Instant.now().toString()

internal fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

internal class User(val did: String, val handle: String, val displayName: String?) {
    var isAdmin = false
    var paidFeatures = false
    val createdAt = now()
    var bannedAt: String? = null
    var banReason: String? = null
    /** Weekly listen limit in seconds; null = none. */
    var listenLimit: Int? = null
    var listenedSeconds = 0

    fun summary(): JSONObject = JSONObject().put("did", did).put("handle", handle)
        .put("displayName", displayName ?: JSONObject.NULL).put("avatarUrl", JSONObject.NULL)
}

internal class ShowRec(val id: String, var title: String, var hostDid: String?) {
    var description: String? = null
    var isLive = false
    var status = "active"
    var scheduledAt: String? = null
    var endsAt: String? = null
    var tags: List<String> = emptyList()
    var replay: JSONObject? = null
    var musicMood: String? = null
    var musicOnStage = true
    var named = true
    var audience = "public"
    var invited: List<String> = emptyList()
    var reactionCount = 0
    var likeCount = 0
    var sessionCount = 0
    var totalListeners = 0
    val listeners = HashSet<String>()
    val createdAt = now()
    var updatedAt = createdAt
}

/** What a join token stands for. */
internal class Grant(val showId: String, val identity: String, val name: String, val role: String)

internal class Participant(val token: String, val grant: Grant) {
    val identity get() = grant.identity
    /**
     * The publish right comes from the grant's role here, whereas a LiveKit token carries
     * canPublish in its own video grant.
     */
    var canPublish = grant.role != "audience"
    var micOn = false
    val attributes = LinkedHashMap<String, String>()
    val since = System.currentTimeMillis()

    /**
     * Describes a participant by identity alone, without the sid that LiveKit's server assigns to
     * each participant.
     */
    fun json(): JSONObject = JSONObject().put("identity", identity).put("name", grant.name)
        .put("canPublish", canPublish).put("micOn", micOn).put("attributes", JSONObject(attributes as Map<*, *>))
}

/** One show's room: who is connected and the event log (an event and the identity it skips). */
internal class Room {
    val participants = LinkedHashMap<String, Participant>()
    val events = ArrayList<Pair<JSONObject, String?>>()
}
