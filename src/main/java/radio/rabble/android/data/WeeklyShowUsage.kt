package radio.rabble.android.data

import kotlin.ranges.coerceAtLeast
import org.json.JSONObject

/** Weekly show quota: the limit, how many are used and when it resets. */
data class WeeklyShowUsage(
    val limit: Int? = null,
    val used: Int = 0,
    val resetsAt: String? = null,
) {
    /**
     * Usage past the limit also counts as at limit: limit 3 with used 5 gives showsLeft 0.
     */
    val atLimit: Boolean get() = limit != null && used >= limit
    /** Shows left, or null when there is no limit. */
    val showsLeft: Int? get() = limit?.let { (it - used).coerceAtLeast(0) }

    companion object {
        /**
         * A null or missing limit stays null, meaning no limit, instead of optInt's 0.
         */
        fun fromJson(o: JSONObject?): WeeklyShowUsage = if (o == null) WeeklyShowUsage() else WeeklyShowUsage(
            limit = if (o.has("limit") && !o.isNull("limit")) o.optInt("limit") else null,
            used = o.optInt("used", 0),
            resetsAt = o.optNullableString("resetsAt"),
        )
    }
}
