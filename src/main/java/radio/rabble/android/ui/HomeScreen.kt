/*
 * Loads the public show list and, when a session exists, the signed-in profile and the user's
 * hosted shows, then lays them out as a sectioned grid with a card for going live. HomeScreen owns
 * all mutable state. One LaunchedEffect refetches whenever the reload counter or sessionVersion
 * changes, and startShow runs a single start request at a time, handing the new show's id to
 * onStartedShow. HomeContent builds the For You, on-air, off-air and station groupings from that
 * one list. StartShowCard picks its buttons from the sign-in state and how many hosted shows there
 * are.
 */
package radio.rabble.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.BrightnessAuto
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import radio.rabble.android.Tags
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.Me
import radio.rabble.android.data.RabbleApi
import radio.rabble.android.data.SessionStore
import radio.rabble.android.data.Show
import radio.rabble.android.data.Station

/**
 * Caps the recent-shows dropdown, so a user with 12 hosted shows sees only the first 8 in the
 * order the api returned them.
 */
private const val MAX_RECENT_SHOWS = 8

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    api: RabbleApi,
    session: SessionStore,
    sessionVersion: Int,
    onOpenShow: (String) -> Unit,
    onOpenStation: (String) -> Unit,
    onStartedShow: (String) -> Unit,
    onLogin: () -> Unit,
    onOpenMe: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Moves from Loading to Ready or Failed and never back to Loading once Ready, so refreshes
    // keep the current grid on screen.
    var home by remember { mutableStateOf<HomeState>(HomeState.Loading) }
    var me by remember { mutableStateOf<Me?>(null) }
    var hostedShows by remember { mutableStateOf<List<Show>>(emptyList()) }
    // A counter only ever incremented by the error panel's retry; each change restarts the load
    // effect below.
    var reload by remember { mutableStateOf(0) }
    // Set for the whole life of a start request; it both blocks repeat calls to startShow and
    // disables the start buttons.
    var starting by remember { mutableStateOf(false) }
    var startError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every reload.
    LaunchedEffect(Unit) {
        Diagnostics.screen = "home"
    }

    // Compose cancels a run still in progress and starts a fresh one whenever reload or
    // sessionVersion changes, so a sign-in or sign-out refetches everything.
    LaunchedEffect(reload, sessionVersion) {
        // Only the first load, or a retry after a failure, shows the spinner; a refresh over
        // existing content updates it in place.
        if (home !is HomeState.Ready) home = HomeState.Loading

        // Both calls start concurrently with listShows below, and runCatching turns their failures
        // into null, so a broken profile or my-shows call never fails the screen; without a
        // session no request is made.
        val meDeferred = async { if (session.hasSession()) runCatching { api.me() }.getOrNull() else null }
        val recentShowsDeferred = async { if (session.hasSession()) runCatching { api.myShows() }.getOrNull() else null }
        home = try {
            HomeState.Ready(api.listShows())
        } catch (exception: Exception) {
            // A refresh that fails after an earlier success keeps the old list, so the error panel
            // only appears when nothing has loaded yet.
            if (home is HomeState.Ready) home else HomeState.Failed(exception.message ?: "Could not load shows.")
        }
        // Awaited only after home is set, so the grid can render before the profile arrives; until
        // then me keeps its previous value, which is null on the first load.
        me = meDeferred.await()
        // A missing result becomes an empty list, which hides the recent-shows dropdown in
        // StartShowCard.
        hostedShows = recentShowsDeferred.await()?.hosted ?: emptyList()
    }

    // A null showId asks the api for a brand-new show, while an id starts that recent show again.
    // Calls made while another start is running are dropped. The finally block clears starting
    // after success or failure, so the buttons re-enable either way.
    fun startShow(showId: String? = null) {
        if (starting) return
        starting = true
        startError = null
        scope.launch {
            try {
                val show = api.startShow(showId)
                onStartedShow(show.id)
            } catch (exception: Exception) {
                startError = exception.message ?: "Could not start a show."
            } finally {
                starting = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Wordmark() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = RabbleColors.bg),
                actions = {
                    ThemeAction()
                    FeedbackAction(api)
                    me?.let { signedIn ->
                        TextButton(onClick = onOpenMe) {
                            // With no display name, the handle is what the avatar receives in its
                            // place.
                            Avatar(signedIn.displayName ?: signedIn.handle, signedIn.avatarUrl, 24.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("@${signedIn.handle}")
                        }
                    } ?: TextButton(onClick = onLogin) {
                        Text("Sign in")
                    }
                },
            )
        },
        containerColor = RabbleColors.bg,
    ) { inner ->
        val state = home
        // Retrying from the error panel only bumps reload; the effect does the actual refetch.
        when (state) {
            HomeState.Loading -> Loading()
            is HomeState.Failed -> ErrorPanel(state.message, onRetry = { reload++ })
            is HomeState.Ready -> HomeContent(
                shows = state.shows,
                signedIn = me != null,
                hostedShows = hostedShows,
                starting = starting,
                startError = startError,
                padding = inner,
                onOpenShow = onOpenShow,
                onOpenStation = onOpenStation,
                onStartShow = ::startShow,
                onLogin = onLogin,
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HomeContent(
    shows: List<Show>,
    signedIn: Boolean,
    hostedShows: List<Show>,
    starting: Boolean,
    startError: String?,
    padding: PaddingValues,
    onOpenShow: (String) -> Unit,
    onOpenStation: (String) -> Unit,
    onStartShow: (String?) -> Unit,
    onLogin: () -> Unit,
) {
    // Only shows flagged forYou appear here, live ones first and then by listener count, so a live
    // show with 2 listeners ranks above an off-air one with 50.
    val forYou = shows.filter { it.forYou }
        .sortedWith(compareByDescending<Show> { it.isLive }.thenByDescending { it.listenerCount })
    // Live shows rank by current activity, the rest by their totals.
    val onAir = shows.filter { it.isLive }
        .sortedByDescending { it.listenerCount * 3 + it.speakerCount * 5 + it.reactionCount }
    // Off-air example: 100 total listeners, 5 likes and 3 reactions score 300 + 20 + 3 = 323. The
    // live example above works the same way: 10 listeners, 2 speakers and 7 reactions give 30 + 10
    // + 7 = 47.
    val offAir = shows.filter { !it.isLive }
        .sortedByDescending { it.totalListeners * 3 + it.likeCount * 4 + it.reactionCount }
    // One station per category, in Tags.CATEGORIES order, holding the shows whose primary tag
    // equals it. Categories with no shows are dropped, and a show whose primary tag is not a
    // category lands in no station.
    val stations = Tags.CATEGORIES.mapNotNull { tag ->
        val tagged = shows.filter { Tags.primaryTagOf(it.tags) == tag }
        if (tagged.isEmpty()) null else Station(tag, tagged)
    }
    val wide = isWideScreen()
    val gutter = if (wide) 24.dp else 16.dp

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Adaptive columns fit as many 320dp-minimum cells as the width allows, and widthIn caps
        // the grid so wide screens stay centred by the surrounding Box.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 320.dp),
            modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxSize(),
            contentPadding = PaddingValues(start = gutter, top = padding.calculateTopPadding() + 8.dp, end = gutter, bottom = padding.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Spanning maxLineSpan makes headers and cards fill a whole row whatever the column
            // count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text("Start something. Others tune in.", color = RabbleColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                StartShowCard(
                    signedIn = signedIn,
                    hostedShows = hostedShows,
                    starting = starting,
                    error = startError,
                    onStart = onStartShow,
                    onLogin = onLogin,
                )
            }

            // The empty-state prompt depends on sign-in, because only signed-in users can start a
            // show.
            if (shows.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("No shows yet.", style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (signedIn) "Start one and invite people to the stage." else "Sign in with Bluesky to start the first one.",
                            Modifier.padding(top = 8.dp),
                            color = RabbleColors.textSecondary,
                        )
                    }
                }
            }

            if (forYou.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionLabel("FOR YOU")
                }
                // A For You show also appears in the on-air or off-air section, so these keys are
                // prefixed to keep every lazy-grid key unique.
                items(forYou, key = { "fy-${it.id}" }) { show ->
                    ShowCard(show, onOpenShow)
                }
            }

            if (onAir.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionLabel("ON AIR RIGHT NOW")
                }
                items(onAir, key = { "live-${it.id}" }) { show ->
                    ShowCard(show, onOpenShow)
                }
            }

            if (offAir.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The heading mentions "off air" only when a live section is shown above it.
                    SectionLabel(if (onAir.isEmpty()) "POPULAR SHOWS" else "POPULAR · OFF AIR & UPCOMING")
                }
                // Bare ids are enough here, since live and off-air shows are disjoint by isLive
                // and the other sections prefix their keys.
                items(offAir, key = { it.id }) { show ->
                    ShowCard(show, onOpenShow)
                }
            }

            if (stations.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionLabel("DISCOVER BY STATION")
                }
                // All chips share one full-span item and wrap in a FlowRow, rather than each
                // taking a grid cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        stations.forEach { station ->
                            StationChip(station = station, onClick = { onOpenStation(station.tag) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text,
        color = RabbleColors.textSecondary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun StartShowCard(
    signedIn: Boolean,
    hostedShows: List<Show>,
    starting: Boolean,
    error: String?,
    onStart: (String?) -> Unit,
    onLogin: () -> Unit,
) {
    // With several hosted shows, a side button opens a menu of recent ones to start again.
    var menuOpen by remember { mutableStateOf(false) }
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Go live from your phone", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                if (signedIn)
                    "Open a studio, invite people to the stage, then press On air when you're ready. You can name the show once you're in."
                else
                    "Sign in with Bluesky to host a show. Listening never needs an account.",
                color = RabbleColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The split button appears only with two or more hosted shows; with one or none,
            // signed-in users get the single full-width button below.
            if (signedIn && hostedShows.size > 1) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Passing null always starts a new show; picking from the menu restarts an
                    // existing one.
                    Button(
                        onClick = { onStart(null) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !starting,
                    ) {
                        Text(if (starting) "Starting…" else "Start a show")
                    }
                    Box {
                        OutlinedButton(
                            onClick = { menuOpen = true },
                            modifier = Modifier
                                .width(48.dp)
                                .height(48.dp)
                                .padding(start = 1.dp)
                                .semantics { contentDescription = "Pick a recent show to start" },
                            enabled = !starting,
                        ) {
                            // The null description is deliberate: the surrounding button's
                            // semantics already describe the action.
                            Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
                        }
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                        ) {
                            Text(
                                "Your recent shows",
                                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                color = RabbleColors.textSecondary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // The menu lists the first MAX_RECENT_SHOWS entries of hostedShows,
                            // and each row shows a live badge and tags when present.
                            hostedShows.take(MAX_RECENT_SHOWS).forEach { show ->
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(show.title, maxLines = 1)
                                                if (show.isLive) {
                                                    Spacer(Modifier.width(6.dp))
                                                    LiveBadge()
                                                }
                                            }
                                            if (show.tags.isNotEmpty()) {
                                                Text(
                                                    show.tags.joinToString(" · "),
                                                    color = RabbleColors.textSecondary,
                                                    maxLines = 1,
                                                    style = MaterialTheme.typography.labelSmall,
                                                )
                                            }
                                        }
                                    },
                                    onClick = {
                                        menuOpen = false
                                        onStart(show.id)
                                    },
                                )
                            }
                        }
                    }
                }
            } else if (signedIn) {
                Button(onClick = { onStart(null) }, Modifier.fillMaxWidth().height(48.dp), enabled = !starting) {
                    Text(if (starting) "Starting…" else "Start a show")
                }
            } else {
                OutlinedButton(
                    onClick = onLogin,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    Text("Sign in with Bluesky to host")
                }
            }
            // The error stays visible until the next start attempt, which clears it in startShow
            // before launching.
            if (error != null) {
                Text(error, color = RabbleColors.live, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun StationChip(station: Station, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Produces labels such as "music · 4 · on air", where the count is the station's number of
        // shows and the suffix appears only when its liveCount is positive.
        Pill(text = station.tag + " · " + station.shows.size + if (station.liveCount > 0) " · on air" else "")
    }
}

// MARK: - Theme

/** Header button that switches to the next theme preference. */
@Composable
private fun ThemeAction() {
    val context = LocalContext.current
    // "light" and "dark" get their own icons; every other value, including any system or auto
    // setting, shows the automatic-brightness icon.
    val pref by ThemePreference.current
    // The context is passed so ThemePreference.set can persist the value returned by
    // ThemePreference.next.
    IconButton(onClick = { ThemePreference.set(context, ThemePreference.next(pref)) }) {
        Icon(
            imageVector = when (pref) {
                "light" -> Icons.Outlined.LightMode
                "dark" -> Icons.Outlined.DarkMode
                else -> Icons.Outlined.BrightnessAuto
            },
            contentDescription = "Appearance: ${ThemePreference.label(pref)}",
            tint = RabbleColors.textSecondary,
        )
    }
}
