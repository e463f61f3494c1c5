/*
 * Turns an API error body into an ApiError. A missing "error" becomes "unknown", and message and
 * resetsAt are read with optNullableString.
 */
package radio.rabble.android.data

import org.json.JSONObject

data class ApiError(
    val error: String = "unknown",
    val message: String? = null,
    val resetsAt: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject) = ApiError(
            error = o.optString("error", "unknown"),
            message = o.optNullableString("message"),
            resetsAt = o.optNullableString("resetsAt"),
        )
    }
}
