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
) : IOException(message ?: code)
