package radio.rabble.android.data

import java.io.IOException

/**
 * Extends IOException so handlers for I/O failures also catch API errors. The message falls back
 * to code when none is given.
 */
class ApiException(
    val status: Int,
    val code: String,
    message: String?,
    /** When a quota (e.g. `weekly_listen_limit`) resets, as the error body gives it. */
    val resetsAt: String? = null,
) : IOException(message ?: code)
