package radio.rabble.android.data

import org.json.JSONObject

/** A show reminder that is due. */
data class DueReminder(
    val spaceId: String,
    val title: String,
    val hostName: String,
) {
    companion object {
        fun fromJson(o: JSONObject): DueReminder {
            val host = o.optJSONObject("host")
            // Uses the display name, then the handle with an @ prefix; "The host" applies when the
            // host object is absent or has neither.
            val hostName = host?.optNullableString("displayName")
                ?: host?.optNullableString("handle")?.let { "@$it" }
                ?: "The host"
            return DueReminder(o.getString("spaceId"), o.optString("title", "A show"), hostName)
        }
    }
}
