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
    val Bg: Color @Composable get() = LocalRabblePalette.current.bg
    val Surface: Color @Composable get() = LocalRabblePalette.current.surface
    val SurfaceRaised: Color @Composable get() = LocalRabblePalette.current.surfaceRaised
    val Ink: Color @Composable get() = LocalRabblePalette.current.ink
    val InkMuted: Color @Composable get() = LocalRabblePalette.current.inkMuted
    val Text: Color @Composable get() = LocalRabblePalette.current.text
    val TextSecondary: Color @Composable get() = LocalRabblePalette.current.textSecondary
    val TextTertiary: Color @Composable get() = LocalRabblePalette.current.textTertiary
    val TextOnInk: Color @Composable get() = LocalRabblePalette.current.textOnInk
    val Accent: Color @Composable get() = LocalRabblePalette.current.accent
    val AccentHover: Color @Composable get() = LocalRabblePalette.current.accentHover
    val AccentMuted: Color @Composable get() = LocalRabblePalette.current.accentMuted
    val Accent2: Color @Composable get() = LocalRabblePalette.current.accent2
    val Accent2Dark: Color @Composable get() = LocalRabblePalette.current.accent2Dark
    val Highlight: Color @Composable get() = LocalRabblePalette.current.highlight
    val HighlightMuted: Color @Composable get() = LocalRabblePalette.current.highlightMuted
    val Border: Color @Composable get() = LocalRabblePalette.current.border
    val Divider: Color @Composable get() = LocalRabblePalette.current.divider
    val Live: Color @Composable get() = LocalRabblePalette.current.live
    val Success: Color @Composable get() = LocalRabblePalette.current.success
    val Warning: Color @Composable get() = LocalRabblePalette.current.warning
    val Error: Color @Composable get() = LocalRabblePalette.current.error
}
