package radio.rabble.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Theme-aware color tokens.
 *
 * Values resolve against the active [LocalRabblePalette], so every color
 * follows whichever palette is currently provided.
 */
object RabbleColors {
    val bg: Color @Composable get() = LocalRabblePalette.current.bg
    val surface: Color @Composable get() = LocalRabblePalette.current.surface
    val surfaceRaised: Color @Composable get() = LocalRabblePalette.current.surfaceRaised
    val ink: Color @Composable get() = LocalRabblePalette.current.ink
    val inkMuted: Color @Composable get() = LocalRabblePalette.current.inkMuted
    val text: Color @Composable get() = LocalRabblePalette.current.text
    val textSecondary: Color @Composable get() = LocalRabblePalette.current.textSecondary
    val textTertiary: Color @Composable get() = LocalRabblePalette.current.textTertiary
    val textOnInk: Color @Composable get() = LocalRabblePalette.current.textOnInk
    /** Text on an accent fill: white, as Material's onPrimary in both schemes. */
    val textOnAccent: Color @Composable get() = Color.White
    val accent: Color @Composable get() = LocalRabblePalette.current.accent
    val accentMuted: Color @Composable get() = LocalRabblePalette.current.accentMuted
    val accent2: Color @Composable get() = LocalRabblePalette.current.accent2
    val highlight: Color @Composable get() = LocalRabblePalette.current.highlight
    /** Text on a highlight fill: the dark ink of either palette, as Material's onTertiary. */
    val highlightText: Color @Composable get() = LocalRabblePalette.current.let { if (it.isDark) it.textOnInk else it.ink }
    val border: Color @Composable get() = LocalRabblePalette.current.border
    val live: Color @Composable get() = LocalRabblePalette.current.live
    /** Live-coloured text on the page background, such as error lines. */
    val liveText: Color @Composable get() = LocalRabblePalette.current.live
    val error: Color @Composable get() = LocalRabblePalette.current.error
}
