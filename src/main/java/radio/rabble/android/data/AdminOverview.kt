/*
 * Holds the admin overview counters, built from a JSON object by the companion's fromJson.
 */
package radio.rabble.android.data

import org.json.JSONObject

/**
 * Counts shown on the admin overview.
 */
data class AdminOverview(
    val totalUsers: Int = 0,
    val bannedUsers: Int = 0,
    val totalShows: Int = 0,
    val liveNow: Int = 0,
    val totalSessions: Int = 0,
    val buildId: String? = null,
) {
    companion object {
        /**
         * Each count reads through optInt with a default of 0, so a missing or non-numeric field
         * yields 0 instead of throwing.
         */
        fun fromJson(o: JSONObject) = AdminOverview(
            totalUsers = o.optInt("totalUsers", 0),
            bannedUsers = o.optInt("bannedUsers", 0),
            totalShows = o.optInt("totalShows", 0),
            liveNow = o.optInt("liveNow", 0),
            totalSessions = o.optInt("totalSessions", 0),
            buildId = o.optNullableString("buildId"),
        )
    }
}
