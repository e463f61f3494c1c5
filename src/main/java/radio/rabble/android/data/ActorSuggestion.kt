package radio.rabble.android.data

import org.json.JSONException
import org.json.JSONObject

/**
 * Actor search suggestion: a DID, an @handle, and the optional
 * display name + avatar.
 */
data class ActorSuggestion(
    val did: String,
    val handle: String,
    val displayName: String? = null,
    val avatar: String? = null,
) {
    companion object {
        /**
         * getString throws JSONException when "did" or "handle" is missing, so a suggestion never
         * lacks either.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = ActorSuggestion(
            did = o.getString("did"),
            handle = o.getString("handle"),
            displayName = o.optNullableString("displayName"),
            avatar = o.optNullableString("avatar"),
        )
    }
}
