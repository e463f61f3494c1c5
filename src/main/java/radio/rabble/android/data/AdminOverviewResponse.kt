/*
 * Parses the admin overview reply into an optional counters object and a list of users.
 */
package radio.rabble.android.data

import org.json.JSONObject

data class AdminOverviewResponse(
    val overview: AdminOverview?,
    val users: List<AdminUser>,
) {
    companion object {
        fun fromJson(o: JSONObject): AdminOverviewResponse {
            // A missing or non-object overview field leaves overview null.
            val overview = o.optJSONObject("overview")?.let { AdminOverview.fromJson(it) }
            // A missing users array gives an empty list, and each element must be an object, since
            // getJSONObject throws otherwise.
            val users = o.optJSONArray("users")?.let { arr ->
                (0 until arr.length()).map { AdminUser.fromJson(arr.getJSONObject(it)) }
            }.orEmpty()
            return AdminOverviewResponse(overview = overview, users = users)
        }
    }
}
