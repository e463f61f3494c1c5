/*
 * Compose screen for creating a show that either starts immediately or is scheduled for later. All
 * form state lives in remembered variables inside CreateShowScreen: a one-time effect loads the
 * paid-features flag, and the UI edits title, tags, mode, audience and time. submit() then sends
 * one of two createShow calls from a coroutine and reports the result through the navigation
 * callbacks. Picking a time chains a date dialog into a time dialog, passing the date between them
 * in pendingDate. The private helpers keep scheduled times on quarter-hour boundaries and no more
 * than 30 days ahead.
 */
package radio.rabble.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.coroutines.launch

import radio.rabble.android.R
import radio.rabble.android.Tags
import radio.rabble.android.data.Invitee
import radio.rabble.android.data.RabbleApi

/**
 * Upper bound on selected tags; toggleTag, the chip disabling logic and both tag label strings all
 * read it, so changing it changes behaviour and wording together.
 */
private const val MAX_TAGS = 3

/**
 * Host a show: start it now (pick audience + invitees) or schedule it.
 *
 * Starting a show now is free and the title is optional. Scheduling and audience
 * targeting depend on `paidFeatures` from [RabbleApi.me]; without it both are
 * locked and an inline locked note is shown when scheduling is tapped.
 */
@Composable
fun CreateShowScreen(
    api: RabbleApi,
    onStarted: (String) -> Unit,
    onScheduled: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // Paid-features flag from the current user; a failed lookup counts as free.
    var paidFeatures by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the screen enters composition. Both a thrown error and a
    // null result from me() leave the flag false, which locks scheduling and audience targeting.
    LaunchedEffect(Unit) {
        paidFeatures = runCatching { api.me() }.getOrNull()?.paidFeatures ?: false
    }

    var title by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf<List<String>>(emptyList()) }
    var scheduleMode by remember { mutableStateOf(false) } // free default: start-now
    var scheduleLockedNote by remember { mutableStateOf(false) }
    // Computed only on first composition. For example, opening the screen at 10:07:30 preselects
    // 10:15.
    var scheduledAt by remember { mutableStateOf(nextQuarterHour(LocalDateTime.now())) }
    // "invited" is the only audience value that submit() checks, to decide whether invitees are
    // sent.
    var audience by remember { mutableStateOf("public") }
    var invitees by remember { mutableStateOf<List<Invitee>>(emptyList()) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    // Carries the date chosen in the date dialog over to the time dialog. If it is still null
    // there, the time dialog falls back to the date already in scheduledAt.
    var pendingDate by remember { mutableStateOf<LocalDate?>(null) }

    // Resolved during composition because stringResource is composable and cannot be called from
    // submit() or its coroutine.
    val strTitleRequired = stringResource(R.string.create_title_required_schedule)
    val strErrorGeneric = stringResource(R.string.create_error_generic)

    // A tag that is already present is removed; otherwise it is added only while fewer than
    // MAX_TAGS are selected. With three tags selected, a fourth tap is a no-op. Each branch
    // assigns a new list, which is what triggers recomposition.
    fun toggleTag(tag: String) {
        tags = when {
            tag in tags -> tags - tag
            tags.size < MAX_TAGS -> tags + tag
            else -> tags
        }
    }

    // The early return blocks a second request while one is in flight. A blank title is rejected
    // only in schedule mode. submitting is reset only on failure, so after success the button
    // stays disabled until the callback takes over.
    fun submit() {
        if (submitting) return
        if (scheduleMode && title.isBlank()) {
            error = strTitleRequired
            return
        }
        error = null
        submitting = true
        scope.launch {
            try {
                // The schedule branch sends no audience or invitees. The local wall-clock time is
                // converted through the device zone, so in a UTC+2 zone a chosen 18:00 is sent as
                // an instant ending in 16:00Z.
                val created = if (scheduleMode) {
                    // Pass the chosen local time as a UTC ISO-8601 instant.
                    val instant = scheduledAt.atZone(ZoneId.systemDefault()).toInstant().toString()
                    api.createShow(
                        title = title.trim().ifBlank { null },
                        tags = tags,
                        startNow = false,
                        scheduledAt = instant,
                    )
                } else {
                    // Invitees picked earlier are dropped when the audience is no longer
                    // "invited", so switching audience never sends a stale list.
                    val invited = if (audience == "invited") invitees else null
                    api.createShow(
                        title = title.trim().ifBlank { null },
                        tags = tags,
                        startNow = true,
                        audience = audience,
                        invitedUserIds = invited,
                    )
                }
                // Only the start-now path needs the created show's id. The schedule path just
                // signals completion.
                if (scheduleMode) onScheduled() else onStarted(created.id)
            } catch (e: Exception) {
                // The exception message is shown when it has one, and the generic string
                // otherwise. Clearing submitting re-enables the button for a retry.
                error = e.message ?: strErrorGeneric
                submitting = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.create_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.create_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = RabbleColors.bg),
            )
        },
        containerColor = RabbleColors.bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Title (required for a schedule; optional for a start-now show).
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    buildString {
                        append(stringResource(R.string.create_title_label))
                        // The "optional" suffix appears only in start-now mode, matching the
                        // validation in submit().
                        if (!scheduleMode) append("  ").append(stringResource(R.string.create_title_optional))
                    },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Input is truncated to 200 characters as it is typed, so a longer paste keeps
                // only its first 200.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(200) },
                    placeholder = { Text(stringResource(if (scheduleMode) R.string.create_title_placeholder_schedule else R.string.create_title_placeholder_now)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Tags
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.create_tags_label, MAX_TAGS),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One pill per category. Selection is read from the tags list each
                    // recomposition, so chip state always mirrors the list.
                    Tags.CATEGORIES.forEach { tag ->
                        val selected = tag in tags
                        // An unselected chip becomes disabled once the cap is reached. Selected
                        // chips stay clickable so they can always be removed.
                        val disabled = !selected && tags.size >= MAX_TAGS
                        // A disabled chip simply omits the clickable modifier, so it ignores taps
                        // rather than showing a separate disabled style.
                        Row(
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (selected) RabbleColors.accent else RabbleColors.surface)
                                .border(1.dp, if (selected) RabbleColors.accent else RabbleColors.border, RoundedCornerShape(999.dp))
                                .then(if (disabled) Modifier else Modifier.clickable(role = Role.Button) { toggleTag(tag) })
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                tag,
                                style = MaterialTheme.typography.labelMedium,
                                color = if (selected) RabbleColors.textOnAccent else RabbleColors.textSecondary,
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.create_tags_count, tags.size, MAX_TAGS),
                    style = MaterialTheme.typography.bodySmall,
                    color = RabbleColors.textTertiary,
                )
            }

            // When: start now vs. schedule (scheduling is a paid feature).
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.create_when_label),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                ModeOption(
                    selected = !scheduleMode,
                    label = stringResource(R.string.create_mode_now_label),
                    hint = stringResource(R.string.create_mode_now_hint),
                    locked = false,
                    onClick = { scheduleMode = false },
                )
                // When locked, tapping does not change the mode; it only reveals the locked note.
                // The row itself stays clickable so this feedback is possible.
                ModeOption(
                    selected = scheduleMode,
                    label = stringResource(R.string.create_mode_schedule_label),
                    hint = stringResource(R.string.create_mode_schedule_hint),
                    locked = !paidFeatures,
                    onClick = {
                        if (paidFeatures) {
                            // Clears any note left from a tap made before paidFeatures finished
                            // loading.
                            scheduleLockedNote = false
                            scheduleMode = true
                        } else {
                            scheduleLockedNote = true // free user: show the locked note
                        }
                    },
                )
                if (scheduleLockedNote) {
                    Text(
                        stringResource(R.string.create_schedule_locked_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = RabbleColors.textSecondary,
                    )
                }
            }

            // Exactly one of the schedule controls or the audience picker is shown. Audience and
            // invitee state persist while hidden, but only the start-now request reads them.
            if (scheduleMode) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        stringResource(R.string.create_schedule_label),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Tapping the formatted time opens the date dialog first; the time dialog
                    // follows from its confirm button.
                    OutlinedButton(
                        onClick = { showDatePicker = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                    ) {
                        Text(formatDateTime(scheduledAt))
                    }
                    Text(
                        stringResource(R.string.create_schedule_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = RabbleColors.textTertiary,
                    )
                    Text(
                        stringResource(R.string.create_schedule_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = RabbleColors.textTertiary,
                    )
                }
            } else {
                // Audience (audience targeting is a paid feature). Invitees are only sent
                // for audience "invited"; locking uses the same paidFeatures flag as the
                // schedule mode.
                AudiencePicker(
                    audience = audience,
                    onAudienceChange = { audience = it },
                    invitees = invitees,
                    onInviteesChange = { invitees = it },
                    locked = !paidFeatures,
                    searchActors = { q -> api.searchActors(q) },
                    disabled = submitting,
                )
            }

            // Shows the message set by submit() for either a failed validation or a failed
            // request.
            if (error != null) {
                Text(error!!, style = MaterialTheme.typography.bodyMedium, color = RabbleColors.liveText)
            }

            // Actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                ) { Text(stringResource(R.string.create_cancel)) }
                // Disabled while submitting, in addition to the guard inside submit(), so repeated
                // taps cannot start parallel requests.
                Button(
                    onClick = { submit() },
                    enabled = !submitting,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                ) {
                    // The spinner and spacer are added before the label only while a request is
                    // running.
                    if (submitting) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = RabbleColors.textOnAccent)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        when {
                            submitting -> stringResource(R.string.create_submitting)
                            scheduleMode -> stringResource(R.string.create_submit_schedule)
                            else -> stringResource(R.string.create_submit_now)
                        },
                    )
                }
            }
        }
    }

    // Date picker, then time picker. The DatePicker works in UTC start-of-day millis,
    // so the chosen civil date is read in UTC; the picked time is then snapped to the
    // quarter hour and clamped to 30 days from now.
    if (showDatePicker) {
        // Declared inside the conditional, so this state is dropped when the dialog closes and is
        // rebuilt from scheduledAt on each opening. The initial value is local midnight of the
        // chosen date expressed as UTC millis, matching what the picker expects.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = scheduledAt.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        Dialog(onDismissRequest = { showDatePicker = false }) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                DatePicker(state = datePickerState)
                // With no date selected, pendingDate keeps its previous value. The flow still
                // moves on to the time dialog either way.
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        pendingDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    showDatePicker = false
                    showTimePicker = true
                }) { Text(stringResource(R.string.create_picker_next)) }
            }
        }
    }
    if (showTimePicker) {
        // Seeded with the current scheduled hour and minute each time the dialog opens, for the
        // same reason as the date state.
        val timePickerState = rememberTimePickerState(
            initialHour = scheduledAt.hour,
            initialMinute = scheduledAt.minute,
        )
        Dialog(onDismissRequest = { showTimePicker = false }) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                TimePicker(state = timePickerState)
                // Dismissing the dialog instead of pressing this button leaves scheduledAt
                // unchanged. For example, a picked 14:53 becomes 15:00, and any time beyond the
                // 30-day limit is pulled back to it.
                TextButton(onClick = {
                    val date = pendingDate ?: scheduledAt.toLocalDate()
                    val picked = LocalDateTime.of(date, LocalTime.of(timePickerState.hour, timePickerState.minute))
                    scheduledAt = clampTo30Days(snapToQuarter(picked))
                    showTimePicker = false
                }) { Text(stringResource(R.string.create_picker_set)) }
            }
        }
    }
}

/** A radio-style option row for start-now vs. schedule. A `locked` row stays
 *  visible and carries a paid tag. */
@Composable
private fun ModeOption(
    selected: Boolean,
    label: String,
    hint: String,
    locked: Boolean,
    onClick: () -> Unit,
) {
    // Selection only changes the border and background colours. The row is clickable regardless of
    // locked, leaving the caller to decide what a locked tap does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(
                width = 1.5.dp,
                color = if (selected) RabbleColors.accent else RabbleColors.border,
                shape = RoundedCornerShape(8.dp),
            )
            .background(if (selected) RabbleColors.accentMuted else RabbleColors.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                // A locked row still shows its label and hint, with the tag added after the label.
                if (locked) PaidTag()
            }
            Text(hint, style = MaterialTheme.typography.bodySmall, color = RabbleColors.textTertiary)
        }
    }
}

/** Next quarter-hour boundary after [from]. */
private fun nextQuarterHour(from: LocalDateTime): LocalDateTime {
    // Seconds and nanos are dropped first so the result lands exactly on a boundary.
    val base = from.withSecond(0).withNano(0)
    // An exact boundary still moves forward a full 15 minutes, so the result is always later than
    // the truncated time. For example, 10:07 gets +8 and becomes 10:15, while 10:15 gets +15 and
    // becomes 10:30.
    val add = if (base.minute % 15 == 0) 15L else (15 - base.minute % 15).toLong()
    return base.plusMinutes(add)
}

/** Snap a picked LocalDateTime to the nearest quarter-hour. */
private fun snapToQuarter(ldt: LocalDateTime): LocalDateTime {
    val minute = ldt.minute
    // Adding 7 before the integer division rounds to the nearest quarter. Minute 7 gives 0, minute
    // 8 gives 15, and minute 53 gives 60.
    val snapped = (minute + 7) / 15 * 15
    // withMinute(60) would throw, so a result of 60 is split into an hour carry and minute 0.
    // Applying withMinute before plusHours lets 23:53 become 23:00 and then 00:00 on the next day.
    val extraHours = snapped / 60
    val minuteOfHour = snapped % 60
    return ldt
        .withMinute(minuteOfHour)
        .plusHours(extraHours.toLong())
        .withSecond(0)
        .withNano(0)
}

/** Clamp to 30 days from now, rounded down to a quarter-hour. */
private fun clampTo30Days(ldt: LocalDateTime): LocalDateTime {
    // The limit is taken from the current clock at each call. Only times after it are replaced;
    // earlier times pass through unchanged.
    val max = LocalDateTime.now().plusDays(30)
    // The replacement is rounded down so it never exceeds the limit. If the limit falls at
    // 10:07:30, the result is 10:00.
    return if (ldt.isAfter(max)) max.withSecond(0).withNano(0).let { it.withMinute((it.minute / 15) * 15) } else ldt
}

/**
 * Public, with a locale parameter that defaults to the device locale, so callers can format for a
 * specific locale.
 */
fun formatDateTime(ldt: LocalDateTime, locale: Locale = Locale.getDefault()): String {
    // Medium date style and short time style. The exact text and ordering depend on the locale
    // passed in.
    val fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale)
    return ldt.format(fmt)
}
