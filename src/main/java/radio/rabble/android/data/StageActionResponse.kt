/*
 * Holds the token, socket URL and role from a stage action reply, each read from its same-named
 * JSON key via optNullableString.
 */
package radio.rabble.android.data

import org.json.JSONObject

data class StageActionResponse(val token: String? = null, val wsUrl: String? = null, val role: String? = null) {
    companion object {
        fun fromJson(o: JSONObject) = StageActionResponse(
            token = o.optNullableString("token"),
            wsUrl = o.optNullableString("wsUrl"),
            role = o.optNullableString("role")
        )
    }
}
