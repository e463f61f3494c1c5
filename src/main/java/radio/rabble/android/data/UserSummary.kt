/*
 * Parses a user summary from JSON, where only did is required.
 */
package radio.rabble.android.data

import org.json.JSONObject

data class UserSummary(
    val did: String,
    val handle: String,
    val displayName: String? = null,
    val avatarUrl: String? = null
) {
    companion object {
        /**
         * getString throws JSONException if did is missing, while a missing handle becomes an
         * empty string.
         */
        fun fromJson(o: JSONObject) = UserSummary(
            did = o.getString("did"),
            handle = o.optString("handle", ""),
            displayName = o.optNullableString("displayName"),
            avatarUrl = o.optNullableString("avatarUrl")
        )
    }
}
