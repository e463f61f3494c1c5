/*
 * Wraps toggleRemind as a no-argument callback over the reminder flags, app, show id, context and
 * notification permission launcher.
 */
package radio.rabble.android.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp

private class ToggleRemindAction(
    private val scope: CoroutineScope,
    private val remindBusy: MutableState<Boolean>,
    private val reminded: MutableState<Boolean>,
    private val app: RabbleApp,
    private val showId: String,
    private val context: android.content.Context,
    private val notifPermission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    /**
     * remindBusy and reminded are both Boolean holders passed by position; swapping them here
     * would still compile but would give toggleRemind the wrong flag.
     */
    override fun invoke() { toggleRemind(scope, remindBusy, reminded, app, showId, context, notifPermission) }
}
