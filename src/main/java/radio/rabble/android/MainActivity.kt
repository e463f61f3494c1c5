package radio.rabble.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import radio.rabble.android.ui.RabbleTheme
import radio.rabble.android.ui.ThemePreference
import radio.rabble.android.ui.rabblePalette

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so RabbleNav recomposes when a later intent replaces the show id.
     */
    private val pendingShowId: MutableState<String?> = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Route hardware volume keys to the media stream so they control playback
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC
        // Null when the launching intent has no showId extra.
        pendingShowId.value = intent?.getStringExtra("showId")
        val app = application as RabbleApp
        ThemePreference.load(this)
        setContent {
            val dark = rabblePalette().isDark
            // Status/nav bar icon color follows the theme. enableEdgeToEdge() above only handles
            // the first render, so re-sync whenever the Light/Dark/System preference changes.
            LaunchedEffect(dark) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // True asks for dark icons on a light background, so the value is the inverse of
                // dark.
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
            RabbleTheme {
                RabbleNav(app = app, pendingShowId = pendingShowId)
            }
        }
    }

    /**
     * An already running activity receives later intents here, and overwriting the state routes to
     * the new show.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingShowId.value = intent.getStringExtra("showId")
    }
}
