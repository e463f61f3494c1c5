/*
 * Decodes a host's public profile from a JSON object.
 */
package radio.rabble.android.data

import org.json.JSONObject

/** Public profile of a show's host. */
data class PublicHost(
    val did: String,
    val handle: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
) {
    companion object {
        /**
         * getString throws a JSONException when "did" or "handle" is absent, so both are required.
         */
        fun fromJson(o: JSONObject): PublicHost = PublicHost(
            did = o.getString("did"),
            handle = o.getString("handle"),
            displayName = o.optNullableString("displayName"),
            avatarUrl = o.optNullableString("avatarUrl"),
        )
    }
}
