package radio.rabble.android.ui

import androidx.compose.ui.geometry.Offset

/**
 * One floating emoji reaction.
 *
 * [origin] is the on-screen point the emoji starts from, or null when it has none.
 * [jitter] is a small fixed horizontal nudge.
 */
data class FloatingEmoji(
    val id: Long,
    val emoji: String,
    val origin: Offset?,
    val jitter: Int,
)
