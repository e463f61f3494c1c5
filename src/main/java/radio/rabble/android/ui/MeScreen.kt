/*
 * Builds the signed-in user's "Me" screen in Compose. It loads the profile and the user's hosted
 * and joined shows in parallel, then lays them out in an adaptive grid. MeScreen keeps its state
 * in remembered variables. A load effect keyed on a reload counter and the session version swaps
 * that state between Loading, Ready and Failed, and the retry action bumps the counter to run the
 * effect again. Starting a show goes through a local start function that records the busy button
 * in startingId, so one start runs at a time. The private composables below draw what they are
 * given and pass clicks back as lambdas, except the debug card, which throws.
 */
package radio.rabble.android.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import radio.rabble.android.BuildConfig
import radio.rabble.android.R
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.JoinedShow
import radio.rabble.android.data.Me
import radio.rabble.android.data.MyShows
import radio.rabble.android.data.RabbleApi
import radio.rabble.android.data.Show

// MeScreen bundles the Me profile, the Me shows grid, and the logout action.
@Composable
fun MeScreen(
    api: RabbleApi,
    sessionVersion: Int,
    onOpenShow: (String) -> Unit,
    onStartedShow: (String) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    // This scope belongs to the composition, so a start launched from it is cancelled when
    // MeScreen leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the result of the latest load and starts as Loading until the effect below finishes.
    var state by remember { mutableStateOf<MeState>(MeState.Loading) }
    // Exists only to rerun the load effect: its value is never read, and each increment from the
    // error panel's retry starts a fresh load.
    var reload by remember { mutableStateOf(0) }
    // Null means idle, an empty string means the header started a show, and a show id means that
    // card did; both the guard in start and the "Starting…" labels read it.
    var startingId by remember { mutableStateOf<String?>(null) }
    // Holds the message from the last failed start, which appears only in the profile header; it
    // is cleared when the next start begins.
    var startError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Diagnostics.screen = "me" }

    // Runs on first composition and again when reload or sessionVersion changes; a change cancels
    // the load in flight and starts over.
    LaunchedEffect(reload, sessionVersion) {
        // Resetting first means a retry or a new session shows the Loading view instead of the
        // previous data or error.
        state = MeState.Loading
        // Profile and shows are requested together, so the slower request sets the wait. A null
        // profile counts as a failure with the message "Not signed in.".
        // supervisorScope keeps a failed request inside await, so the catch below sees it.
        state = try { supervisorScope {
            val me = async { loadMe(api) }
            val shows = async { loadShows(api) }
            // If this throws, the supervisorScope block fails, which also cancels the shows
            // request if it is still running.
            val profile = me.await() ?: throw IllegalStateException("Not signed in.")
            MeState.Ready(profile, shows.await())
        } } catch (exception: Exception) {
            // Falls back to a fixed message when the exception carries none.
            MeState.Failed(exception.message ?: "Could not load your shows.")
        }
    }

    // An empty startingId marks a start from the profile header rather than from a show card.
    fun start(showId: String?) {
        // Any start already running, from the header or any card, makes further taps do nothing,
        // so a double tap cannot start two shows.
        if (startingId != null) return
        // Null here would read as idle, so the header's start is stored as "" to keep the guard
        // and the header's busy flag working; the API still receives the original value, null
        // included.
        startingId = showId.orEmpty()
        startError = null
        scope.launch {
            try {
                // Hands the id of the object startShow returns to the caller, which decides where
                // to go next.
                onStartedShow(api.startShow(showId).id)
            } catch (exception: Exception) {
                startError = exception.message ?: "Could not start the show."
            } finally {
                // Runs on success and on failure alike, so every start button is enabled again
                // once the call ends.
                startingId = null
            }
        }
    }

    Scaffold(
        containerColor = RabbleColors.bg,
        topBar = {
            TopAppBar(
                title = { Text("Me", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                actions = {
                    FeedbackAction(api)
                    TextButton(onClick = onLogout) { Text("Log out", color = RabbleColors.textSecondary) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = RabbleColors.bg),
            )
        },
    ) { padding ->
        when (val current = state) {
            // The error panel's retry bumps reload, which restarts the load effect above.
            MeState.Loading -> Loading()
            is MeState.Failed -> ErrorPanel(current.message) { reload += 1 }
            is MeState.Ready -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
                // Adaptive cells fit as many columns of at least 320dp as the width allows. For
                // example, a 720dp grid minus 16dp padding on each side leaves 688dp, and (688 +
                // 12) / (320 + 12) gives 2 columns. A 360dp phone leaves 328dp and gets 1 column.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(320.dp),
                    modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Full-span items give the header, labels, placeholders and logout button a
                    // whole row, while show cards share the columns.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Only a header start sets startingId to "", so the header button shows
                        // busy only for its own start. The error text appears here even when a
                        // card's start failed.
                        ProfileHeader(current.me, startingId == "", startError) { start(null) }
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("SHOWS YOU HOST · ${current.shows.hosted.size}", color = RabbleColors.textSecondary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                    }
                    // The placeholder appears under the label, which still reads a count of 0.
                    if (current.shows.hosted.isEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            EmptyPanel("You don't host a show yet", "Start one with the button above, then come back here to keep it going.")
                        }
                    }
                    // Lazy grid keys must be unique, so each show id may appear once in the hosted
                    // list. The prefixes keep hosted and joined keys from colliding when their ids
                    // match.
                    items(current.shows.hosted, key = { "hosted-${it.id}" }) { show ->
                        HostedShowCard(
                            show = show,
                            starting = startingId == show.id,
                            onOpen = { onOpenShow(show.id) },
                            onStart = { start(show.id) },
                            onShare = {
                                val url = show.shareableUrl.ifEmpty { api.absolute("/show/${show.id}") }
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).apply {
                                            // Sends plain text through a chooser. For a show
                                            // titled "Night Owls", the text is "Night Owls on
                                            // Rabble Radio", followed by the link on the next
                                            // line. The link is shareableUrl, or
                                            // api.absolute("/show/<id>") when that is empty.
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_SUBJECT, show.title)
                                            putExtra(Intent.EXTRA_TEXT, "${show.title} on Rabble Radio\n$url")
                                        },
                                        "Share show",
                                    ),
                                )
                            },
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("SHOWS YOU JOINED · ${current.shows.joined.size}", color = RabbleColors.textSecondary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                    }
                    // Joined cards are keyed by session id, so a show joined in two sessions
                    // yields two cards.
                    if (current.shows.joined.isEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            EmptyPanel("You haven't joined a show yet", "Listen or request the mic from a live show and it appears here.")
                        }
                    }
                    // The joined card opens the session's show.
                    items(current.shows.joined, key = { "joined-${it.sessionId}" }) { joined ->
                        JoinedShowCard(joined) { onOpenShow(joined.showId) }
                    }
                    // A second logout at the end of the list, calling the same onLogout as the top
                    // bar.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        OutlinedButton(
                            onClick = onLogout,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                        ) { Text("Log out", fontWeight = FontWeight.SemiBold) }
                    }
                    // BuildConfig.DEBUG is a build-time constant, so release builds never add this
                    // item.
                    if (BuildConfig.DEBUG) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            DeveloperCard()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Passes api.me() through unchanged, including a null result, which the load effect turns into the
 * "Not signed in." failure.
 */
private suspend fun loadMe(api: RabbleApi): Me? = api.me()

private suspend fun loadShows(api: RabbleApi): MyShows = api.myShows()

/**
 * Shows a bold title over a secondary body line and serves as the placeholder for both empty show
 * lists.
 */
@Composable
private fun EmptyPanel(title: String, body: String) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(body, color = RabbleColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Debug builds only: crashes the app on purpose, so RabbleApp's crash handler saves a report. */
@Composable
private fun DeveloperCard() {
    // The exception is thrown straight out of the click callback, and nothing in this file catches
    // it.
    Card {
        OutlinedButton(
            onClick = { throw RuntimeException("Test crash from the developer card") },
            modifier = Modifier.fillMaxWidth().height(44.dp),
        ) { Text(stringResource(R.string.me_debug_crash_label)) }
    }
}

@Composable
private fun ProfileHeader(me: Me, starting: Boolean, error: String?, onStart: () -> Unit) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(me.displayName ?: me.handle, me.avatarUrl, size = 48.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(me.displayName?.takeIf(String::isNotBlank) ?: "@${me.handle}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    Text("@${me.handle}", color = RabbleColors.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
            Text(
                "Start a show to open your studio. Sessions land in your default show unless you start one from a different show below.",
                color = RabbleColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Button(onClick = onStart, enabled = !starting, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                Text(if (starting) "Starting…" else "Start a show")
            }
            error?.let { Text(it, color = RabbleColors.live, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun HostedShowCard(show: Show, starting: Boolean, onOpen: () -> Unit, onStart: () -> Unit, onShare: () -> Unit) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each count picks singular or plural on its own: sessionCount 1, totalListeners 0
                // and likeCount 3 read "1 session · 0 listeners · 3 likes".
                Column(Modifier.weight(1f)) {
                    Text(show.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                    Text(
                        "${show.sessionCount} ${if (show.sessionCount == 1) "session" else "sessions"} · ${show.totalListeners} ${if (show.totalListeners == 1) "listener" else "listeners"} · ${show.likeCount} ${if (show.likeCount == 1) "like" else "likes"}",
                        color = RabbleColors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The first matching branch wins, so a live show gets LiveBadge whatever its
                // status. A non-live show with status "active" and a replay shows "Replay". Any
                // other status without a replay shows "Ended".
                when {
                    show.isLive -> LiveBadge()
                    show.status == "scheduled" -> Pill("Scheduled")
                    show.replay != null -> Pill("Replay")
                    show.status == "active" -> Pill("Off air")
                    else -> Pill("Ended")
                }
            }
            if (show.tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { show.tags.forEach { Pill(it) } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows shareableUrl or, when empty, the relative path; the share action instead
                // builds an absolute link through api.absolute.
                Text(
                    show.shareableUrl.ifEmpty { "/show/${show.id}" },
                    color = RabbleColors.accent,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onShare) { Icon(Icons.Filled.Share, contentDescription = "Share show", tint = RabbleColors.accent) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // A live show offers only the studio. Any other show offers a start, which runs
                // with this show's id, plus the details editor; both buttons share the row
                // equally.
                if (show.isLive) {
                    Button(onClick = onOpen, modifier = Modifier.weight(1f).height(44.dp)) { Text("Edit / Open studio") }
                } else {
                    Button(onClick = onStart, enabled = !starting, modifier = Modifier.weight(1f).height(44.dp)) {
                        Text(if (starting) "Starting…" else "Start a show")
                    }
                    OutlinedButton(onClick = onOpen, modifier = Modifier.weight(1f).height(44.dp)) { Text("Edit details") }
                }
            }
        }
    }
}

/**
 * The role "audience" reads "listened", and any other role string reads "on stage". The live badge
 * appears only for live sessions, while the spacer before Open is always present.
 */
@Composable
private fun JoinedShowCard(joined: JoinedShow, onOpen: () -> Unit) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HostAvatar(joined.host)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(joined.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                Text("@${joined.host.handle} · ${if (joined.role == "audience") "listened" else "on stage"}", color = RabbleColors.textTertiary, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
            if (joined.isLive) LiveBadge()
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onOpen) { Text("Open") }
        }
    }
}
