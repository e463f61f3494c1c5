package radio.rabble.android.data

import org.json.JSONObject

/** A host's hosting eligibility. Hosting needs a minimum number of Bluesky followers and
 *  follows (minFollowers / minFollows). */
data class HostEligibility(
    val eligible: Boolean = true,
    val followers: Int = 0,
    val follows: Int = 0,
    val minFollowers: Int = 100,
    val minFollows: Int = 20
) {
    /** The line to show a user who can't host yet. */
    fun ineligibleMessage(): String =
        "Hosting needs $minFollowers followers and $minFollows follows on Bluesky; you have $followers and $follows."

    companion object {
        /**
         * A null payload or any missing field takes the constructor's defaults, so absent data
         * reads as eligible, with thresholds of 100 followers and 20 follows.
         */
        fun fromJson(o: JSONObject?): HostEligibility = if (o == null) HostEligibility()
        else HostEligibility(
            eligible = o.optBoolean("eligible", true),
            followers = o.optInt("followers", 0),
            follows = o.optInt("follows", 0),
            minFollowers = o.optInt("minFollowers", 100),
            minFollows = o.optInt("minFollows", 20)
        )
    }
}
