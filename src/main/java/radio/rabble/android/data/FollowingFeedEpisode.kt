package radio.rabble.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * One item in the Following feed — a published replay plus the show it came
 * from.
 */
data class FollowingFeedEpisode(val replay: Replay, val showId: String, val showTitle: String) {
  companion object {
    /**
     * replay is required and throws when absent. A missing show id or title becomes an empty
     * string.
     */
    fun fromJson(o: JSONObject) = FollowingFeedEpisode(
      replay = Replay.fromJson(o.getJSONObject("replay")),
      showId = o.optString("showId", ""),
      showTitle = o.optString("showTitle", ""),
    )

    /**
     * One non-object element throws and fails the whole list. An empty array yields an empty list.
     */
    fun listFromJson(arr: JSONArray) = List(arr.length()) { fromJson(arr.getJSONObject(it)) }
  }
}
