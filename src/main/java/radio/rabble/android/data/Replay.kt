/*
 * Holds one recording's metadata and builds it from a JSON object, requiring the id and audio URL
 * while defaulting or nulling the other fields.
 */
package radio.rabble.android.data

import org.json.JSONObject

data class Replay(
    val recordingId: String,
    val audioUrl: String,
    val contentType: String,
    val startedAt: String,
    val endedAt: String?,
    val durationSeconds: Int?,
    val sizeBytes: Long?,
) {
    companion object {
        /**
         * getString throws JSONException when recordingId or audioUrl is absent; isNull is true
         * for both a missing key and JSON null, so those numbers become null rather than 0.
         */
        fun fromJson(o: JSONObject): Replay = Replay(
            recordingId = o.getString("recordingId"),
            audioUrl = o.getString("audioUrl"),
            contentType = o.optString("contentType", "audio/mp4"),
            startedAt = o.optString("startedAt", ""),
            endedAt = o.optNullableString("endedAt"),
            durationSeconds = if (o.isNull("durationSeconds")) null else o.optInt("durationSeconds"),
            sizeBytes = if (o.isNull("sizeBytes")) null else o.optLong("sizeBytes"),
        )
    }
}
