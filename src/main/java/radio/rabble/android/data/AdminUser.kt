package radio.rabble.android.data

import org.json.JSONObject

/**
 * A registered account as the admin user list sees it, with ban status and
 * whether the caller may act on it.
 */
data class AdminUser(
  val did: String,
  val handle: String,
  val displayName: String? = null,
  val createdAt: String = "",
  val bannedAt: String? = null,
  val banReason: String? = null,
  /** Whether the authed caller may act on this account. */
  val canAct: Boolean = true,
) {
  companion object {
    /**
     * Only did is required, and getString throws JSONException when it is missing. A missing
     * handle becomes an empty string, and a missing canAct counts as true.
     */
    fun fromJson(o: JSONObject) = AdminUser(
      did = o.getString("did"),
      handle = o.optString("handle", ""),
      displayName = o.optNullableString("displayName"),
      createdAt = o.optString("createdAt", ""),
      bannedAt = o.optNullableString("bannedAt"),
      banReason = o.optNullableString("banReason"),
      canAct = o.optBoolean("canAct", true),
    )
  }
}
