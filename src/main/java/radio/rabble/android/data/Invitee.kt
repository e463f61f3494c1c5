package radio.rabble.android.data

import org.json.JSONObject

/** Someone to invite; the handle may be absent. */
data class Invitee(
    val did: String,
    val handle: String? = null
) {
    companion object {
        /**
         * A missing did throws JSONException from getString, while a missing handle stays null.
         */
        fun fromJson(o: JSONObject): Invitee = Invitee(
            did = o.getString("did"),
            handle = o.optNullableString("handle")
        )
    }
}
