@file:JvmName("ModelsKt")

package radio.rabble.android.data

import org.json.JSONArray
import org.json.JSONObject

/** Treats both a missing key and an explicit JSON `null` as absent. */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key, null)

/**
 * An empty array gives an empty list; elements keep their order and are read with getString.
 */
internal fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }
