package radio.rabble.android.data

import org.json.JSONObject

/** The signed-in user's profile. */
data class Me(
    val id: String = "",
    val did: String,
    val handle: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
) {
    companion object {
        /**
         * Throws JSONException when did or handle is absent; a missing id becomes the empty
         * string.
         */
        fun fromJson(o: JSONObject): Me = Me(
            id = o.optString("id", ""),
            did = o.getString("did"),
            handle = o.getString("handle"),
            displayName = o.optNullableString("displayName"),
            avatarUrl = o.optNullableString("avatarUrl"),
        )
    }
}
