/*
 * Decodes the user's hosted and joined shows from one JSON object, each list parsed by its own
 * element type.
 */
package radio.rabble.android.data

import org.json.JSONObject

/** Spaces this user hosts plus ones they've joined. */
data class MyShows(val hosted: List<Show>, val joined: List<JoinedShow>) {
    companion object {
        fun fromJson(o: JSONObject): MyShows {
            val joinedArray = o.optJSONArray("joined")
            val hostedArray = o.optJSONArray("hosted")
            // A missing "hosted" or "joined" array yields an empty list rather than an error.
            return MyShows(
                hosted = hostedArray?.let { Show.listFromJson(it) }.orEmpty(),
                joined = joinedArray?.let { a -> (0 until a.length()).map { JoinedShow.fromJson(a.getJSONObject(it)) } }.orEmpty(),
            )
        }
    }
}
