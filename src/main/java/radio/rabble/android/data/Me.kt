package radio.rabble.android.data

import org.json.JSONObject

/**
 * Identity is did and handle; id may be empty when the response omits it.
 */
data class Me(
    val id: String = "",
    val did: String,
    val handle: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val isAdmin: Boolean = false,
    val isModerator: Boolean = false,
    val followingFeedUrl: String = "",
    val episodes: List<FollowingFeedEpisode> = emptyList(),
    /** Whether this account can host live voice. */
    val hostEligibility: HostEligibility = HostEligibility(),
    /** Server-computed capability to unlock paid/premium UI. */
    val paidFeatures: Boolean = false,
    /**
     * This week's shows vs. the free weekly limit. Defaults to a "nothing used yet" value so
     * responses without the field still decode.
     */
    val weeklyShowUsage: WeeklyShowUsage = WeeklyShowUsage(),
) {
    companion object {
        /**
         * Throws JSONException when "did" or "handle" is missing; every other field falls back to
         * its default, so partial responses still decode.
         */
        fun fromJson(o: JSONObject): Me {
            // An absent or non-array "episodes" value gives an empty list rather than failing.
            val episodes = o.optJSONArray("episodes")?.let { FollowingFeedEpisode.listFromJson(it) } ?: emptyList()
            return Me(
                id = o.optString("id", ""),
                did = o.getString("did"),
                handle = o.getString("handle"),
                displayName = o.optNullableString("displayName"),
                avatarUrl = o.optNullableString("avatarUrl"),
                isAdmin = o.optBoolean("isAdmin", false),
                isModerator = o.optBoolean("isModerator", false),
                followingFeedUrl = o.optString("followingFeedUrl", ""),
                episodes = episodes,
                hostEligibility = HostEligibility.fromJson(o.optJSONObject("hostEligibility")),
                paidFeatures = o.optBoolean("paidFeatures", false),
                weeklyShowUsage = WeeklyShowUsage.fromJson(o.optJSONObject("weeklyShowUsage")),
            )
        }
    }
}
