/*
 * Renders the chooser for who can join: four fixed option rows, a note for locked taps and, when
 * the audience is "invited", an invite editor with actor search. The composable keeps no selection
 * of its own. The audience and invitees come in as parameters, and every change goes back out
 * through onAudienceChange and onInviteesChange, so the caller must pass the new values back for
 * the UI to update. Only the search text, the fetched suggestions and the locked-tap flag live in
 * remembered state here. Typing changes the query, a LaunchedEffect keyed on it waits and then
 * calls searchActors, and tapping a result appends an Invitee and resets the search.
 */
package radio.rabble.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import radio.rabble.android.R
import radio.rabble.android.data.ActorSuggestion
import radio.rabble.android.data.Invitee

/**
 * Sets the display order of the option rows. The first field is the string compared with audience
 * and passed to onAudienceChange; "public" is the only value the paid lock never applies to.
 */
private val AUDIENCE_OPTIONS = listOf(
    AudienceOption("public", R.string.audience_public_label, R.string.audience_public_hint),
    AudienceOption("followers", R.string.audience_followers_label, R.string.audience_followers_hint),
    AudienceOption("following", R.string.audience_following_label, R.string.audience_following_hint),
    AudienceOption("invited", R.string.audience_invited_label, R.string.audience_invited_hint),
)

/** Small highlighted tag with a lock icon marking a paid option. */
@Composable
fun PaidTag() {
    // A 999.dp corner radius is larger than half the row's height, so the shape is drawn as a
    // pill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(RabbleColors.highlight)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text beside the icon already carries the meaning, so the icon gets no content
        // description of its own.
        Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(12.dp), tint = RabbleColors.highlightText)
        Text(
            stringResource(R.string.paid_tag),
            color = RabbleColors.highlightText,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Lets the user choose who can join: public, followers, following or an
 * invite list.
 *
 * When [locked] is true, every option but public is shown with a [PaidTag];
 * tapping one only shows a note instead of selecting it. [searchActors] backs
 * the invite search. Option rows are not clickable when [disabled] is true.
 */
@Composable
fun AudiencePicker(
    audience: String,
    onAudienceChange: (String) -> Unit,
    invitees: List<Invitee>,
    onInviteesChange: (List<Invitee>) -> Unit,
    locked: Boolean,
    searchActors: suspend (String) -> List<ActorSuggestion>,
    disabled: Boolean = false,
) {
    // Set by a tap on a locked option and cleared when an unlocked one is chosen, so the note
    // stays visible across recompositions until an allowed option is picked.
    var lockedTried by remember { mutableStateOf(false) }
    // Raw text of the invite field; it is the key of the search effect below, so every edit
    // restarts that effect.
    var inviteQuery by remember { mutableStateOf("") }
    // Latest search results; replaced when a search finishes and emptied on blank input, on
    // failure and after a pick.
    var suggestions by remember { mutableStateOf(emptyList<ActorSuggestion>()) }

    // Debounced (250ms) actor search, cancelling stale requests for free.
    LaunchedEffect(inviteQuery) {
        // Trims surrounding spaces and then one leading @, so "  @ann " searches for "ann". Input
        // made only of spaces, or just "@", counts as empty.
        val term = inviteQuery.trim().removePrefix("@")
        // An empty term clears the results at once, without waiting and without calling
        // searchActors.
        if (term.isEmpty()) {
            suggestions = emptyList()
            return@LaunchedEffect
        }
        // A change of key cancels the running effect. If the user types again within 250ms, this
        // delay is cancelled and the older text is never sent; only text left unchanged for the
        // full wait reaches searchActors.
        delay(250)
        try {
            suggestions = searchActors(term)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            suggestions = emptyList()
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.audience_who_can_join),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // A row is selected when audience equals its value and locked when the picker is locked
        // and the value is not public. For example, with locked true and audience "public", public
        // is selected and the other three rows show PaidTag.
        for (option in AUDIENCE_OPTIONS) {
            val selected = audience == option.value
            val optionLocked = locked && option.value != "public"
            // clip comes before clickable so the press ripple follows the rounded corners, and
            // padding comes after it so the whole padded area takes taps. When disabled is true,
            // no clickable is attached at all, so the locked note cannot appear either.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.5.dp, if (selected) RabbleColors.accent else RabbleColors.border, RoundedCornerShape(8.dp))
                    .background(if (selected) RabbleColors.accentMuted else RabbleColors.surface)
                    .then(
                        if (disabled) Modifier
                        else Modifier.clickable(role = Role.Button) {
                            // A locked tap never calls onAudienceChange; it only reveals the note
                            // below the options.
                            if (optionLocked) {
                                lockedTried = true
                            } else {
                                lockedTried = false
                                onAudienceChange(option.value)
                            }
                        },
                    )
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(option.labelRes),
                            color = RabbleColors.text,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The tag only marks the row; the click handler above decides what a tap
                        // does.
                        if (optionLocked) PaidTag()
                    }
                    Text(
                        stringResource(option.hintRes),
                        color = RabbleColors.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The note is not tied to which locked option was tried, and it sits below all four rows.
        if (lockedTried) {
            Text(
                stringResource(R.string.audience_locked_note),
                color = RabbleColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Invite list with actor search-as-you-type.
        if (audience == "invited") {
            // This section is rendered whenever audience is "invited", whatever locked is. Leaving
            // that option hides the section, but inviteQuery, suggestions and the caller's invitee
            // list keep their values.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.audience_invite_label),
                    color = RabbleColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Every keystroke writes inviteQuery, which restarts the debounced search effect.
                OutlinedTextField(
                    value = inviteQuery,
                    onValueChange = { inviteQuery = it },
                    enabled = !disabled,
                    placeholder = { Text(stringResource(R.string.audience_invite_placeholder)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The results box grows to at most 200dp and then scrolls.
                if (suggestions.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, RabbleColors.border, RoundedCornerShape(8.dp))
                            .heightIn(max = 200.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        for (actor in suggestions) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .clickable(role = Role.Button) {
                                        // Invitees are matched by did, so picking someone already
                                        // on the list leaves it unchanged. A new invitee is
                                        // appended at the end, using the handle from the search
                                        // result.
                                        if (invitees.none { it.did == actor.did }) {
                                            onInviteesChange(
                                                invitees + Invitee(did = actor.did, handle = actor.handle),
                                            )
                                        }
                                        // The search is reset even when the pick was a duplicate.
                                        // Setting suggestions directly hides the list at once, and
                                        // clearing the query also restarts the effect, which sees
                                        // an empty term and clears them again.
                                        inviteQuery = ""
                                        suggestions = emptyList()
                                    }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Falls back to the handle when there is no display name, so an
                                // actor without a name shows the handle twice, once plain and once
                                // with @.
                                Text(
                                    actor.displayName ?: actor.handle,
                                    color = RabbleColors.text,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                )
                                // The handle text takes whatever width the name leaves in the row.
                                Text(
                                    "@${actor.handle}",
                                    modifier = Modifier
                                        .weight(1f)
                                        .width(0.dp)
                                        .padding(start = 8.dp),
                                    color = RabbleColors.textSecondary,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
                // With no invitees, an empty-state hint replaces the chips.
                if (invitees.isEmpty()) {
                    Text(
                        stringResource(R.string.audience_invite_empty),
                        color = RabbleColors.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (invitee in invitees) {
                            // A chip shows "@handle" when a handle is known and the raw did
                            // otherwise; for example, handle "ann" gives "@ann".
                            val label = invitee.handle?.let { "@$it" } ?: invitee.did
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .border(1.dp, RabbleColors.border, RoundedCornerShape(999.dp))
                                    .background(RabbleColors.surfaceRaised)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(label, color = RabbleColors.text, style = MaterialTheme.typography.labelSmall)
                                // The 44dp box gives the 16dp close icon a larger touch area,
                                // matching the 44dp minimum height of the suggestion rows.
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clickable(role = Role.Button) {
                                            // Removal filters by did, so every entry with this did
                                            // is dropped and the rest keep their order. The new
                                            // list goes to the caller, which must pass it back for
                                            // the chip to disappear.
                                            onInviteesChange(invitees.filterNot { it.did == invitee.did })
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The description includes the chip's label, so screen readers
                                    // can tell the remove buttons apart.
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = stringResource(R.string.audience_invite_remove, label),
                                        modifier = Modifier.size(16.dp),
                                        tint = RabbleColors.textTertiary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
