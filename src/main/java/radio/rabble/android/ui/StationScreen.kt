/*
 * Loads the shows for one station tag through the API and shows them as a loading view, an error
 * panel with retry, or a grid of show cards. StationScreen holds the load state and a reload
 * counter, and a keyed effect fetches again whenever either the tag or the counter changes. The
 * scaffold body then picks a view from the current state. ShowList draws either an empty-state
 * message naming the tag or an adaptive grid, capped at the content width and inset by the
 * scaffold padding.
 */
package radio.rabble.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.RabbleApi
import radio.rabble.android.data.Show

/** Shows in one station, resolved from the hosts that tagged them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationScreen(api: RabbleApi, tag: String, onOpenShow: (String) -> Unit, onBack: () -> Unit) {
    // Starts as Loading, and only the load effect below replaces it.
    var state by remember { mutableStateOf<StationState>(StationState.Loading) }
    // Bumped by the retry action to run the load again.
    var reload by remember { mutableStateOf(0) }

    // Keyed on tag alone, so a retry does not write the Diagnostics screen route again.
    LaunchedEffect(tag) { Diagnostics.screen = "station/$tag" }
    // A change to tag or reload cancels any running load and starts a new one, so a retry (reload
    // going from 0 to 1) fetches the same tag again.
    LaunchedEffect(tag, reload) {
        // Reset first so that a retry from Failed shows the loading view while the request runs.
        state = StationState.Loading
        state = try {
            StationState.Ready(api.showsForStation(tag))
        } catch (e: CancellationException) {
            // Rethrown so that a load abandoned because tag or reload changed ends quietly instead
            // of being shown as Failed.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message fall back to this generic text.
            StationState.Failed(e.message ?: "Could not load this station.")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tag, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = RabbleColors.bg),
            )
        },
        containerColor = RabbleColors.bg,
    ) { padding ->
        when (val s = state) {
            // The retry action only bumps the counter, and the keyed effect above does the actual
            // reload.
            StationState.Loading -> Loading()
            is StationState.Failed -> ErrorPanel(s.message) { reload++ }
            is StationState.Ready -> ShowList(s.shows, tag, padding, onOpenShow)
        }
    }
}

@Composable
private fun ShowList(shows: List<Show>, tag: String, padding: PaddingValues, onOpen: (String) -> Unit) {
    // An empty result shows guidance naming the tag instead of an empty grid.
    if (shows.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("No shows in this station yet.", style = MaterialTheme.typography.titleMedium)
            Text(
                "When a host tags a show with $tag, it will appear here.",
                modifier = Modifier.padding(top = 8.dp),
                color = RabbleColors.textSecondary,
            )
        }
        // Skips the grid entirely for the empty case.
        return
    }
    val gutter = if (isWideScreen()) 24.dp else 16.dp
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Adaptive fits as many columns as allow at least 320dp each, counting spacing. For
        // example, 700dp of width minus two 16dp gutters leaves 668dp, and (668+16)/(320+16) gives
        // 2 columns. The width is capped at contentMaxWidth and centred by the Box.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(320.dp),
            modifier = Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxSize(),
            contentPadding = PaddingValues(
                start = gutter,
                top = padding.calculateTopPadding() + 8.dp,
                end = gutter,
                bottom = padding.calculateBottomPadding() + 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Items are keyed by show id so each card keeps its state when the list changes, which
            // means ids must be unique within the list.
            items(shows, key = { it.id }) { show -> ShowCard(show, onOpen) }
        }
    }
}
