package radio.rabble.android.ui

import androidx.compose.ui.graphics.Color

/**
 * The set of colour tokens the design system names: surfaces, ink, text, accents, highlight,
 * borders and status colours.
 *
 * [isDark] tells whether the palette belongs to a dark scheme.
 */
data class RabblePalette(
    // Surfaces.
    val bg: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val ink: Color,
    val inkMuted: Color,
    // Text.
    val text: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textOnInk: Color,
    // Accents.
    val accent: Color,
    val accentMuted: Color,
    val accent2: Color,
    // Highlight.
    val highlight: Color,
    val highlightSoft: Color,
    val border: Color,
    val borderSoft: Color,
    // Status.
    val live: Color,
    val liveSoft: Color,
    val freeRide: Color,
    val freeRideSoft: Color,
    val alertScheduled: Color,
    val error: Color,
    val isDark: Boolean,
)
