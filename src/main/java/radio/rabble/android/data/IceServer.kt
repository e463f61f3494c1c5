package radio.rabble.android.data

import org.json.JSONObject

/** A WebRTC ICE server (STUN/TURN) entry. */
data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
) {
    companion object {
        /** Accepts the ICE server value as either a string array or a single string. */
        fun fromJson(o: JSONObject): IceServer? {
            // An urls array wins; otherwise a single non-empty string becomes a one-item list, and
            // a missing or empty value returns null.
            val urls = o.optJSONArray("urls")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: o.optString("urls", "").ifEmpty { return null }.let { listOf(it) }
            return IceServer(urls, o.optNullableString("username"), o.optNullableString("credential"))
        }
    }
}
