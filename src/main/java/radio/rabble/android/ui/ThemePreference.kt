package radio.rabble.android.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf

// Decisive user-facing colour-scheme preference. Persisted in
// SharedPreferences; read by rabblePalette() in Theme.kt. Default
// "system" so the OS setting still decides until the user overrides.
object ThemePreference {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"
    private const val KEY = "theme"

    /**
     * Starts at SYSTEM until load runs; as Compose state, every write recomposes its readers.
     */
    val current = mutableStateOf(SYSTEM)

    fun load(context: Context) {
        current.value = context.getSharedPreferences("rabble", Context.MODE_PRIVATE)
            .getString(KEY, SYSTEM) ?: SYSTEM
    }

    fun set(context: Context, value: String) {
        // State changes first so the UI updates at once; apply() persists asynchronously.
        current.value = value
        context.getSharedPreferences("rabble", Context.MODE_PRIVATE).edit().putString(KEY, value).apply()
    }

    /**
     * Cycles system, light, dark; unknown values restart at system.
     */
    fun next(value: String): String = when (value) {
        SYSTEM -> LIGHT
        LIGHT -> DARK
        else -> SYSTEM
    }

    fun label(value: String): String = when (value) {
        LIGHT -> "Light"
        DARK -> "Dark"
        else -> "System"
    }
}
