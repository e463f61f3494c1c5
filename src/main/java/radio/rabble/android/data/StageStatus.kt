/*
 * Parses stage status JSON into on-air and on-stage flags, which default to false when missing.
 */
package radio.rabble.android.data

import org.json.JSONObject

data class StageStatus(val onAir: Boolean, val onStage: Boolean, val pendingInviteFrom: String?) {
    companion object {
        /**
         * pendingInviteFrom is null when pendingInvite is absent or not an object; a missing
         * hostDid gives an empty string.
         */
        fun fromJson(o: JSONObject) = StageStatus(
            onAir = o.optBoolean("onAir", false),
            onStage = o.optBoolean("onStage", false),
            pendingInviteFrom = o.optJSONObject("pendingInvite")?.optString("hostDid")
        )
    }
}
