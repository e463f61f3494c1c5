/*
 * Packages the arguments for showScreenClaimHost into a no-argument function object, so a screen
 * can hand it to a click handler and run the claim later with the values captured at construction.
 */
package radio.rabble.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.CoroutineScope
import radio.rabble.android.RabbleApp

internal class ClaimHostAction(
    private val scope: CoroutineScope,
    private val claiming: androidx.compose.runtime.MutableState<Boolean>,
    private val app: RabbleApp,
    private val showId: String,
    private val state: androidx.compose.runtime.MutableState<ShowState>,
    private val holderRoom: androidx.compose.runtime.State<RoomState?>,
    private val confirmSwitchShow: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    /**
     * Each call forwards all nine captured values unchanged to showScreenClaimHost; the
     * MutableState holders go by reference, so the callee sees their current contents.
     */
    override fun invoke() {
        showScreenClaimHost(
            scope,
            claiming,
            app,
            showId,
            state,
            holderRoom,
            confirmSwitchShow,
            context,
            micPermission
        )
    }
}
