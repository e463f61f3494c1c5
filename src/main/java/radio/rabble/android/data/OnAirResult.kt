package radio.rabble.android.data

import org.json.JSONObject

/** Result of going on air: the show, and optionally when the broadcast ends
 *  ([endsAt]) and the longest a show may run ([maxShowMinutes]). */
data class OnAirResult(
    val show: Show,
    val endsAt: String? = null,
    val maxShowMinutes: Int? = null,
) {
    companion object {
        /**
         * The show is read from the "space" key and is required. An absent or JSON-null
         * maxShowMinutes becomes null rather than 0.
         */
        fun fromJson(o: JSONObject): OnAirResult = OnAirResult(
            show = Show.fromJson(o.getJSONObject("space")),
            endsAt = o.optNullableString("endsAt"),
            maxShowMinutes = if (o.has("maxShowMinutes") && !o.isNull("maxShowMinutes"))
                o.optInt("maxShowMinutes") else null,
        )
    }
}
