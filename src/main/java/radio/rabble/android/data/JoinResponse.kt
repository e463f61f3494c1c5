/*
 * Builds a JoinResponse from the JSON reply to joining a space. Only token and wsUrl are required,
 * since getString throws JSONException when either is absent; role falls back to "audience", the
 * other strings to empty or null. Each iceServers entry that is not an object, or that
 * IceServer.fromJson rejects with null, is dropped rather than failing the whole parse.
 */
package radio.rabble.android.data

import org.json.JSONObject

/** Response to joining a space. */
data class JoinResponse(
    val token: String,
    val wsUrl: String,
    val role: String,
    val roomName: String,
    val identity: String,
    val handle: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val anonymous: Boolean = false,
    val iceServers: List<IceServer> = emptyList(),
    val endsAt: String? = null,
    val maxShowMinutes: Int? = null,
    /** Seconds left of the weekly listen limit; null when none applies. */
    val listenSecondsLeft: Int? = null,
) {
    companion object {
        /**
         * isNull is true both for a missing key and for JSON null, so maxShowMinutes and
         * listenSecondsLeft become null in either case; a present value goes through optInt, which
         * yields 0 when it cannot be read as a number.
         */
        fun fromJson(o: JSONObject) = JoinResponse(
            token = o.getString("token"),
            wsUrl = o.getString("wsUrl"),
            role = o.optString("role", "audience"),
            roomName = o.optString("roomName", ""),
            identity = o.optString("identity", ""),
            handle = o.optString("handle", ""),
            displayName = o.optNullableString("displayName"),
            avatarUrl = o.optNullableString("avatarUrl"),
            anonymous = o.optBoolean("anonymous", false),
            iceServers = o.optJSONArray("iceServers")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(IceServer::fromJson) }
            } ?: emptyList(),
            endsAt = o.optNullableString("endsAt"),
            maxShowMinutes = if (o.isNull("maxShowMinutes")) null else o.optInt("maxShowMinutes"),
            listenSecondsLeft = if (o.isNull("listenSecondsLeft")) null else o.optInt("listenSecondsLeft"),
        )
    }
}
