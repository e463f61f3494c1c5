/*
 * Parses one joined show from JSON, taking session fields from the top level and show fields from
 * the nested "space" object.
 */
package radio.rabble.android.data

import org.json.JSONObject

data class JoinedShow(
    val sessionId: String,
    val role: String,
    val joinedAt: String,
    val stageSeconds: Int,
    val showId: String,
    val title: String,
    val status: String,
    val isLive: Boolean,
    val tags: List<String>,
    val host: PublicHost,
) {
    companion object {
        fun fromJson(o: JSONObject): JoinedShow {
            // getJSONObject throws JSONException if "space" is missing or not an object, as do
            // missing sessionId, id, title or host below, so the whole entry fails.
            val sp = o.getJSONObject("space")
            return JoinedShow(
                sessionId = o.getString("sessionId"),
                role = o.optString("role", "audience"),
                joinedAt = o.optString("joinedAt", ""),
                stageSeconds = o.optInt("stageSeconds", 0),
                showId = sp.getString("id"),
                title = sp.getString("title"),
                status = sp.optString("status", "active"),
                isLive = sp.optBoolean("isLive", false),
                tags = sp.optJSONArray("tags")?.toStringList() ?: emptyList(),
                host = PublicHost.fromJson(sp.getJSONObject("host")),
            )
        }
    }
}
