/*
 * Hosts the app's Compose UI in one activity and turns a show id carried by an intent into
 * navigation to that show. The activity stores the id from the launching or a newer intent in a
 * Compose state. RabbleNav observes that state, navigates once and clears it. All screens get the
 * same app-wide api and session. A session version counter, raised on login and logout, is passed
 * to screens so they reload.
 */
package radio.rabble.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.net.URLDecoder
import radio.rabble.android.ui.HomeScreen
import radio.rabble.android.ui.LoginScreen
import radio.rabble.android.ui.MeScreen
import radio.rabble.android.ui.RabbleTheme
import radio.rabble.android.ui.ShowScreen
import radio.rabble.android.ui.StationScreen
import radio.rabble.android.ui.ThemePreference
import radio.rabble.android.ui.rabblePalette

class MainActivity : ComponentActivity() {
    /**
     * This is Compose state shared with RabbleNav, so a value set in onNewIntent recomposes it and
     * starts navigation while the activity is already running. Null means nothing is pending.
     */
    private val pendingShowId: MutableState<String?> = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Route hardware volume keys to the media stream so they control playback
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC
        // A missing intent or a missing extra yields null, so a normal launch navigates nowhere.
        pendingShowId.value = intent?.getStringExtra(Reminders.EXTRA_SHOW_ID)
        // The as-cast throws ClassCastException unless the application object is a RabbleApp.
        val app = application as RabbleApp
        ThemePreference.load(this)
        setContent {
            val dark = rabblePalette().isDark
            // Status/nav bar icon color follows the theme. enableEdgeToEdge() above only handles
            // the first render, so re-sync whenever the Light/Dark/System preference changes.
            LaunchedEffect(dark) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // The "light" appearance draws dark icons, so a light theme (dark = false) gets
                // dark bar icons for contrast.
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
            RabbleTheme {
                RabbleNav(app = app, pendingShowId = pendingShowId)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of `intent` see this one rather than the
        // original launch intent.
        setIntent(intent)
        // An intent without the extra sets null and so overwrites any id not yet consumed.
        pendingShowId.value = intent.getStringExtra(Reminders.EXTRA_SHOW_ID)
    }
}

/** Sets up all app screens in a single NavHost. */
@Composable
fun RabbleNav(app: RabbleApp, pendingShowId: MutableState<String?>) {
    val nav = rememberNavController()
    // Bumped on login/logout so screens that key off the session re-fetch.
    val sessionVersion = remember { mutableStateOf(0) }

    // Navigate to a pending show once, then clear it.
    val wanted = pendingShowId.value
    // Keyed on the id, so the effect reruns whenever it changes. The id is cleared before
    // navigating, so the key returns to null, and a later intent with the same id (null to "42")
    // triggers navigation again.
    LaunchedEffect(wanted) {
        if (wanted != null) {
            pendingShowId.value = null
            nav.navigate(Routes.show(wanted))
        }
    }

    // Home is the root. Logout pops back to it, and the other screens are pushed on top.
    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            HomeScreen(
                api = app.api,
                session = app.session,
                sessionVersion = sessionVersion.value,
                onOpenShow = { id -> nav.navigate(Routes.show(id)) },
                onOpenStation = { tag -> nav.navigate(Routes.station(tag)) },
                onStartedShow = { id -> nav.navigate(Routes.show(id, autoJoin = true)) },
                onLogin = { nav.navigate(Routes.LOGIN) },
                onOpenMe = { nav.navigate(Routes.ME) },
            )
        }
        // Logout deregisters push with the stored cookie, clears the session, bumps the version
        // and pops back to home, keeping home on the stack.
        composable(Routes.ME) {
            MeScreen(
                api = app.api,
                sessionVersion = sessionVersion.value,
                onOpenShow = { id -> nav.navigate(Routes.show(id)) },
                onStartedShow = { id -> nav.navigate(Routes.show(id, autoJoin = true)) },
                onLogout = {
                    // The cookie is read first: deregistering needs it once the session is cleared.
                    PushRegistration.deregister(app, app.session.cookieHeader())
                    app.session.clear()
                    sessionVersion.value += 1
                    nav.popBackStack(Routes.HOME, inclusive = false)
                },
                onBack = { nav.popBackStack() },
            )
        }
        // The tag arrives URL-encoded in the route and is decoded as UTF-8, e.g. "indie%20rock" or
        // "indie+rock" becomes "indie rock". A missing argument gives an empty tag.
        composable(Routes.STATION) { backStackEntry ->
            val tag = URLDecoder.decode(
                backStackEntry.arguments?.getString("tag") ?: "",
                "UTF-8",
            )
            StationScreen(
                api = app.api,
                tag = tag,
                onOpenShow = { id -> nav.navigate(Routes.show(id)) },
                onBack = { nav.popBackStack() },
            )
        }
        composable(
            Routes.SHOW,
            arguments = listOf(navArgument("autoJoin") {
                // autoJoin travels as a string and defaults to "false" when the route omits it.
                defaultValue = "false"
            }),
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id") ?: ""
            // Only the exact string "true" enables auto-join; any other value gives false.
            val autoJoin = backStackEntry.arguments?.getString("autoJoin") == "true"
            ShowScreen(
                app = app,
                showId = id,
                sessionVersion = sessionVersion.value,
                onLogin = { nav.navigate(Routes.LOGIN) },
                onBack = { nav.popBackStack() },
                autoJoinHint = autoJoin,
            )
        }
        composable(Routes.LOGIN) {
            // After login, push registration runs and the version bump makes session-keyed screens
            // re-fetch. The pop returns to whichever screen opened login, home or a show.
            LoginScreen(
                baseUrl = app.baseUrl,
                session = app.session,
                onLoggedIn = {
                    PushRegistration.register(app)
                    sessionVersion.value += 1
                    nav.popBackStack()
                },
            )
        }
    }
}
