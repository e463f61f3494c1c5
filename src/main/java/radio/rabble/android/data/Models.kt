/*
 * Helpers for reading nullable strings and string arrays from JSON.
 */
package radio.rabble.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * The isNull check returns null rather than the text "null" for a JSON null.
 */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key, null)

internal fun JSONArray.toStringList(): List<String> =
    (0 until length()).map { getString(it) }
