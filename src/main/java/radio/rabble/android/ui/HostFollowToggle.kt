/*
 * Sends a follow or unfollow request for a host. When the result is followed, it requests
 * notification permission if posting isn't allowed and schedules reminders. Failures become a
 * diagnostic event, and busy is cleared in every case.
 */
package radio.rabble.android.ui

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import radio.rabble.android.Reminders
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.RabbleApi

/** Follow/unfollow a host; when following, asks POST_NOTIFICATIONS if needed + schedules reminders. */
internal suspend fun followHostAndNotify(
    api: RabbleApi,
    hostDid: String,
    next: Boolean,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    following: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        // following takes the call's returned value rather than next.
        following.value = api.followHost(hostDid, next)
        if (following.value && !Reminders.canPost(context)) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        if (following.value) {
            // This runs even right after a permission request, because launch does not wait for
            // the user's answer.
            Reminders.schedule(context.applicationContext)
        }
    } catch (e: Exception) {
        // If followHost threw, following keeps its old value; a null message is logged as "".
        Diagnostics.event("host_follow_failed", e.message ?: "")
    } finally { busy.value = false }
}
