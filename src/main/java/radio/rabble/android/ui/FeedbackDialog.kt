/*
 * Shows a bug-report button that opens a dialog where the user picks a category, writes a message
 * and sends it through the API together with a diagnostics snapshot. FeedbackAction holds only the
 * open flag and keeps FeedbackDialog in composition while that flag is true. Dismissing clears the
 * flag, which discards the dialog's remembered state, so the next opening starts with an empty
 * form. Inside the dialog, send() checks the input, sets sending and launches a coroutine whose
 * result sets either sent or error. The dialog then switches between the form and a thank-you view
 * based on sent.
 */
package radio.rabble.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.RabbleApi

/**
 * Quick bug report. The report is sent together with a diagnostics snapshot from [Diagnostics.collect].
 */
@Composable
fun FeedbackAction(api: RabbleApi, showId: String? = null) {
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) {
        Icon(Icons.Default.BugReport, contentDescription = "Report a problem")
    }
    if (open) FeedbackDialog(api, showId, onDismiss = { open = false })
}

/**
 * Each pair holds the value sent as the category and the label shown on its chip; "problem"
 * matches the dialog's initial selection.
 */
private val CATEGORIES = listOf("problem" to "Something's broken", "idea" to "Suggestion", "other" to "Other")

@Composable
fun FeedbackDialog(api: RabbleApi, showId: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var category by remember { mutableStateOf("problem") }
    var message by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }

    fun send() {
        // Returns early while a send is in flight, so repeated taps before the button recomposes
        // as disabled start no second request.
        if (sending) return
        // Text made only of whitespace counts as empty: the error appears under the text field and
        // nothing is sent.
        if (message.isBlank()) {
            error = "Tell us what happened first."
            return
        }
        sending = true
        // Clears any earlier failure text before a retry.
        error = null
        // The coroutine belongs to the dialog's composition scope, so closing the dialog cancels
        // an unfinished send.
        scope.launch {
            try {
                // The message is trimmed before sending, and diagnostics are collected at send
                // time, not when the dialog opened.
                api.sendFeedback(message.trim(), category, showId, Diagnostics.collect(context))
                sent = true
            } catch (e: Exception) {
                // Uses a generic text when the exception has no message; the finally block resets
                // sending on both outcomes, so the button becomes enabled again for a retry.
                error = e.message ?: "Could not send your report."
            } finally {
                sending = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (sent) "Thanks, got it" else "Report a problem", color = RabbleColors.text) },
        text = {
            if (sent) {
                Text(
                    "Your report was saved with the screen, room state and device details we captured. No audio is recorded.",
                    color = RabbleColors.textSecondary
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "What went wrong? We attach your screen, room state, device, display and network details so we can reproduce it.",
                        color = RabbleColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CATEGORIES.forEach { (value, label) ->
                            FilterChip(
                                selected = category == value,
                                onClick = { category = value },
                                label = { Text(label) }
                            )
                        }
                    }
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it.take(4000) },
                        minLines = 4,
                        label = { Text("What happened?") },
                        placeholder = { Text("Describe what you were doing") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    error?.let {
                        Text(it, color = RabbleColors.live, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (sent) {
                // After a successful send, Cancel is hidden and Done only closes the dialog; a
                // second report needs a new opening.
                Button(onClick = onDismiss) { Text("Done") }
            } else {
                Button(onClick = { send() }, enabled = !sending) {
                    Text(if (sending) "Sending…" else "Send report")
                }
            }
        },
        dismissButton = {
            if (!sent) TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        containerColor = RabbleColors.surface
    )
}
