/*
 * Builds the admin screen: it loads overview stats and the user list, shows them in a grid, and
 * runs kick, ban and unban actions against the API. AdminScreen owns all the state: the load
 * result, a reload counter, the user whose action is in flight, the last action error and the ban
 * dialog target. A LaunchedEffect keyed on the reload counter fetches the data, and AdminContent
 * renders it. Each row's buttons call adminAct, which runs the request in a coroutine and bumps
 * the counter on success so the list is fetched again. A ban first passes through a confirmation
 * dialog that collects an optional reason.
 */
package radio.rabble.android.ui

import android.content.Context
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import radio.rabble.android.data.AdminOverviewResponse
import radio.rabble.android.data.AdminUser
import radio.rabble.android.data.ApiException
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.RabbleApi

/** Admin panel: overview stats plus user management — kick, ban/unban (with a reason). */
@Composable
fun AdminScreen(api: RabbleApi, onBack: () -> Unit) {
    // Coroutines launched from this scope belong to the composition, so an action still running is
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Moves from Loading to Ready or Failed and is never set back to Loading.
    var state by remember { mutableStateOf<AdminState>(AdminState.Loading) }
    // Any change restarts the load effect, so callers only increment it, for example 0 to 1 after
    // a successful kick.
    var reload by remember { mutableStateOf(0) }
    // Holds the did of the user whose moderation request is running, or null when none is running;
    // adminAct refuses to start while it is set.
    var pendingDid by remember { mutableStateOf<String?>(null) }
    // Shown above the user list, and cleared whenever a new action starts.
    var actionError by remember { mutableStateOf<String?>(null) }
    // While this is non-null the ban dialog is shown for that did.
    var confirmBanDid by remember { mutableStateOf<String?>(null) }
    var banReason by remember { mutableStateOf("") }

    // Runs once each time the screen enters composition.
    LaunchedEffect(Unit) { Diagnostics.screen = "admin" }
    // A new reload value cancels any fetch still running and starts another.
    LaunchedEffect(reload) {
        // The result is assigned only after the request finishes, so on a reload the previous
        // Ready content stays visible until the new data arrives.
        state = try {
            AdminState.Ready(api.adminOverview())
        } catch (e: ApiException) {
            // A 404 on the overview falls back to the plain user listing.
            if (e.status != 404) AdminState.Failed(e.message ?: context.getString(radio.rabble.android.R.string.admin_error_load))
            else try { AdminState.Ready(api.adminUsers()) } catch (e2: CancellationException) { throw e2 } catch (e2: Exception) { AdminState.Failed(e2.message ?: context.getString(radio.rabble.android.R.string.admin_error_load)) }
        } catch (e: CancellationException) {
            // Rethrowing lets a cancelled fetch end quietly instead of becoming a Failed state;
            // this must come before the general Exception catch.
            throw e
        } catch (e: Exception) {
            // A string resource stands in when the exception carries no message.
            AdminState.Failed(e.message ?: context.getString(radio.rabble.android.R.string.admin_error_load))
        }
    }

    // The same background is used for the top bar and the scaffold, so they appear as one surface.
    val bg = RabbleColors.bg
    // Kick and unban call adminAct directly, while ban only clears the last reason and opens the
    // dialog.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) { BackArrowIcon() } },
                actions = { FeedbackAction(api) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        containerColor = bg,
    ) { padding ->
        when (val s = state) {
            // The full-screen spinner appears only on the first load; ErrorPanel's retry
            // increments reload.
            AdminState.Loading -> Loading()
            is AdminState.Failed -> ErrorPanel(s.message) { reload++ }
            is AdminState.Ready -> AdminContent(
                data = s.data,
                padding = padding,
                pendingDid = pendingDid,
                actionError = actionError,
                onKick = { did -> adminAct(scope, api, context, pendingDid, did, "kick", null, { pendingDid = it }, { actionError = it }, { reload++ }) },
                onUnban = { did -> adminAct(scope, api, context, pendingDid, did, "unban", null, { pendingDid = it }, { actionError = it }, { reload++ }) },
                onRequestBan = { did ->
                    banReason = ""
                    confirmBanDid = did
                },
            )
        }
    }

    // Confirming closes the dialog before the action starts, and the reason is trimmed, with blank
    // becoming null: "  " sends null and " spam " sends "spam". Dismissing does nothing else.
    confirmBanDid?.let { did ->
        AlertDialog(
            onDismissRequest = { confirmBanDid = null },
            title = { },
            text = {
                OutlinedTextField(
                    value = banReason,
                    onValueChange = { banReason = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmBanDid = null
                    adminAct(scope, api, context, pendingDid, did, "ban", banReason.trim().ifBlank { null }, { pendingDid = it }, { actionError = it }, { reload++ })
                }, modifier = Modifier.height(44.dp)) { Text(RabbleStrings.Ban) }
            },
            dismissButton = { TextButton(onClick = { confirmBanDid = null }, modifier = Modifier.height(44.dp)) { Text(RabbleStrings.Cancel) } },
        )
    }
}

/** The admin screen's fixed labels. */
private object RabbleStrings {
    val Ban: String @Composable get() = stringResource(radio.rabble.android.R.string.admin_ban)
    val Cancel: String @Composable get() = stringResource(radio.rabble.android.R.string.action_cancel)
    val NoUsers: String @Composable get() = stringResource(radio.rabble.android.R.string.admin_no_users)
}

/**
 * Receives pendingDid as a value, not as state, so the guard sees what the calling lambda captured
 * at its last composition.
 */
private fun adminAct(
    scope: CoroutineScope,
    api: RabbleApi,
    context: Context,
    pendingDid: String?,
    did: String,
    action: String,
    reason: String?,
    setPending: (String?) -> Unit,
    setError: (String?) -> Unit,
    onDone: () -> Unit,
) {
    // Only one moderation action runs at a time.
    if (pendingDid != null) return
    // Set before launching, so the row's buttons disable and show the pending label on the next
    // recomposition.
    setPending(did)
    // Clears any earlier failure so a stale error is not shown during the new attempt.
    setError(null)
    scope.launch {
        try {
            // The action name is one of "kick", "ban" or "unban"; only a ban passes a reason.
            api.adminAction(did, action, reason)
            // Reached only on success, and it triggers a reload so the list reflects the change.
            onDone()
        } catch (e: Exception) {
            // Leaves the list as it was and shows the message, or a string resource when the
            // exception has none.
            setError(e.message ?: context.getString(radio.rabble.android.R.string.admin_error_action))
        } finally {
            // Runs on success and on failure, so the buttons always come back.
            setPending(null)
        }
    }
}

/**
 * Lays out the loaded data: optional overview stats, then the user section, then one row per user.
 */
@Composable
private fun AdminContent(
    data: AdminOverviewResponse,
    padding: PaddingValues,
    pendingDid: String?,
    actionError: String?,
    onKick: (String) -> Unit,
    onUnban: (String) -> Unit,
    onRequestBan: (String) -> Unit,
) {
    // One LazyVerticalGrid: stat cards flow in adaptive columns, then the user
    // list spans the full row beneath.
    Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
        // For a content area 568dp wide with 12dp spacing, adaptive sizing gives (568+12)/(150+12)
        // = 3.58, so 3 stat columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 150.dp),
            modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When the response has no overview, the build line and stat cards are skipped and
            // only the user section appears.
            data.overview?.let { overview ->
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Spans the whole row and falls back to an "unknown" string when buildId is
                    // null.
                    Text(
                        stringResource(radio.rabble.android.R.string.admin_build_running, overview.buildId ?: stringResource(radio.rabble.android.R.string.admin_build_unknown)),
                        color = RabbleColors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Each stat takes one grid cell, so the five cards wrap across as many lines as
                // the column count requires.
                item { OverviewStat(stringResource(radio.rabble.android.R.string.admin_stat_users), overview.totalUsers) }
                item { OverviewStat(stringResource(radio.rabble.android.R.string.admin_stat_banned), overview.bannedUsers) }
                item { OverviewStat(stringResource(radio.rabble.android.R.string.admin_stat_shows), overview.totalShows) }
                item { OverviewStat(stringResource(radio.rabble.android.R.string.admin_stat_live_now), overview.liveNow) }
                item { OverviewStat(stringResource(radio.rabble.android.R.string.admin_stat_live_shows_run), overview.totalSessions) }
            }

            // The label's count is the size of the loaded user list.
            item(span = { GridItemSpan(maxLineSpan) }) {
                SectionLabel(stringResource(radio.rabble.android.R.string.admin_users_section, data.users.size))
            }
            if (data.users.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { Text(RabbleStrings.NoUsers) }
            }
            // The error is placed above the rows, so it stays near the top of the list.
            if (actionError != null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(actionError, color = RabbleColors.liveText, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Keying rows by did keeps each row's identity across reloads; LazyVerticalGrid
            // requires the keys to be unique.
            items(data.users, key = { it.did }, span = { GridItemSpan(maxLineSpan) }) { user ->
                AdminUserRow(
                    row = user,
                    pending = pendingDid == user.did,
                    onKick = { onKick(user.did) },
                    onUnban = { onUnban(user.did) },
                    onRequestBan = { onRequestBan(user.did) },
                )
            }
        }
    }
}

/**
 * Used for each of the five counts in the overview.
 */
@Composable
private fun OverviewStat(label: String, value: Int) {
    // Compact count card: a small caption above a large number.
    Card {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = label, color = RabbleColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            Text(text = value.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Renders one user card; pending is true only for the user whose action is running.
 */
@Composable
private fun AdminUserRow(
    row: AdminUser,
    pending: Boolean,
    onKick: () -> Unit,
    onUnban: () -> Unit,
    onRequestBan: () -> Unit,
) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the did when the handle is empty.
                    Text(text = if (row.handle.isNotEmpty()) "@${row.handle}" else row.did, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    // The banned state comes only from bannedAt being non-null.
                    if (row.bannedAt != null) {
                        Spacer(Modifier.width(8.dp))
                        Pill(stringResource(radio.rabble.android.R.string.admin_banned_pill))
                    }
                }
                // The did is always shown on its own line, even when it is also the title.
                Text(text = row.did, color = RabbleColors.textTertiary, style = MaterialTheme.typography.labelSmall)
                // A reason is shown only for users who are currently banned.
                if (row.bannedAt != null && row.banReason != null) {
                    Text(stringResource(radio.rabble.android.R.string.admin_ban_reason_display, row.banReason), color = RabbleColors.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Users with canAct false get no buttons at all.
            if (row.canAct) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Pending disables every button in this row; other rows stay enabled, but
                    // adminAct ignores their taps while any action runs.
                    OutlinedButton(onClick = onKick, enabled = !pending, modifier = Modifier.weight(1f).height(44.dp)) {
                        Text(stringResource(
                            if (pending) radio.rabble.android.R.string.status_pending_ellipsis else radio.rabble.android.R.string.admin_kick
                        ))
                    }
                    // The second button toggles between unban and ban depending on bannedAt.
                    if (row.bannedAt != null) {
                        OutlinedButton(onClick = onUnban, enabled = !pending, modifier = Modifier.weight(1f).height(44.dp)) {
                            Text(stringResource(
                                if (pending) radio.rabble.android.R.string.status_pending_ellipsis else radio.rabble.android.R.string.admin_unban
                            ))
                        }
                    } else {
                        // Ban opens the confirmation dialog instead of acting at once.
                        OutlinedButton(onClick = onRequestBan, enabled = !pending, modifier = Modifier.weight(1f).height(44.dp)) {
                            Text(stringResource(
                                if (pending) radio.rabble.android.R.string.status_pending_ellipsis else radio.rabble.android.R.string.admin_ban
                            ), color = RabbleColors.liveText)
                        }
                    }
                }
            }
        }
    }
}
