/*
 * Keeps one flag in the app's private shared preferences for sending mic audio from this phone.
 */
package radio.rabble.android.data

import android.content.Context

/**
 * Device-wide preference: whether to send mic audio from this phone.
 */
object MicPreference {
    private const val PREFS = "rabble"
    private const val KEY = "mic_enabled"

    /**
     * Defaults to enabled when nothing has been saved yet.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, enabled).apply()
    }
}
