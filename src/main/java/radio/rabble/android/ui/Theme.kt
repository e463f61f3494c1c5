/*
 * Defines fixed light and dark colour palettes, the Material colour schemes and typography built
 * from them, and picks one set during composition. rabblePalette reads ThemePreference.current, a
 * Compose state, so changing that value recomposes its readers and swaps the palette. RabbleTheme
 * takes the chosen palette, pairs it with the matching Material scheme through the palette's
 * isDark flag, and provides both around its content. The palettes, schemes and typography are
 * top-level values built once and shared by every theme call.
 */
package radio.rabble.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.em

// Light palette.
val LightPalette = RabblePalette(
    bg = Color(0xFFF1FAEE),
    surface = Color(0xFFF8FCF5),
    surfaceRaised = Color(0xFFFFFEF9),
    ink = Color(0xFF073B4C),
    inkMuted = Color(0xFF073B4C).copy(alpha = 0.08f),
    text = Color(0xFF073B4C),
    textSecondary = Color(0xFF3D6472),
    textTertiary = Color(0xFF7A9AA4),
    textOnInk = Color(0xFFF1FAEE),
    border = Color(0xFFE63946),
    borderSoft = Color(0xFFCF2E3B),
    accentMuted = Color(0xFFE63946).copy(alpha = 0.12f),
    accent = Color(0xFFFF7F00),
    accent2 = Color(0xFFAD5600),
    highlight = Color(0xFFF9C74F),
    highlightSoft = Color(0xFFF9C74F).copy(alpha = 0.35f),
    live = Color(0xFF073B4C),
    liveSoft = Color(0xFF073B4C).copy(alpha = 0.18f),
    error = Color(0xFFE63946),
    freeRide = Color(0xFF2A9D8F),
    freeRideSoft = Color(0xFFF9C74F),
    alertScheduled = Color(0xFFE63946),
    isDark = false,
)

// Dark palette.
val DarkPalette = RabblePalette(
    bg = Color(0xFF062B38),
    surface = Color(0xFF0B3A4A),
    surfaceRaised = Color(0xFF114757),
    ink = Color(0xFFF1FAEE),
    inkMuted = Color(0xFFF1FAEE).copy(alpha = 0.10f),
    text = Color(0xFFF1FAEE),
    textSecondary = Color(0xFFB9D1D8),
    textTertiary = Color(0xFF7FA3AE),
    textOnInk = Color(0xFF073B4C),
    border = Color(0xFFE63946),
    borderSoft = Color(0xFFF0515D),
    accentMuted = Color(0xFFE63946).copy(alpha = 0.18f),
    accent = Color(0xFFFF7F00),
    accent2 = Color(0xFFFFB266),
    highlight = Color(0xFFF9C74F),
    highlightSoft = Color(0xFFF9C74F).copy(alpha = 0.22f),
    live = Color(0xFFE9F4EC),
    liveSoft = Color(0xFFF1FAEE).copy(alpha = 0.18f),
    error = Color(0xFFF0515D),
    freeRide = Color(0xFF3DB9A9),
    freeRideSoft = Color(0xFFF9C74F),
    alertScheduled = Color(0xFFF0515D),
    isDark = true,
)

/**
 * LightPalette is the fallback for any reader with no RabbleTheme above it, such as a preview.
 * Because this is compositionLocalOf rather than the static form, only the composables that read
 * it recompose when the provided palette changes.
 */
val LocalRabblePalette = compositionLocalOf { LightPalette }

// Type: RabbleFonts.display with black weight and tight letter spacing for
// display and headline styles, RabbleFonts.sans for everything else.
private val typography = Typography().let { base ->
    Typography(
        displayLarge = base.displayLarge.display(),
        displayMedium = base.displayMedium.display(),
        displaySmall = base.displaySmall.display(),
        headlineLarge = base.headlineLarge.display(),
        headlineMedium = base.headlineMedium.display(),
        headlineSmall = base.headlineSmall.display(),
        titleLarge = base.titleLarge.sans(),
        titleMedium = base.titleMedium.sans(),
        titleSmall = base.titleSmall.sans(),
        bodyLarge = base.bodyLarge.sans(),
        bodyMedium = base.bodyMedium.sans(),
        bodySmall = base.bodySmall.sans(),
        labelLarge = base.labelLarge.sans(),
        labelMedium = base.labelMedium.sans(),
        labelSmall = base.labelSmall.sans(),
    )
}

/**
 * Only the font family changes, so Material's default size, line height and weight for each slot
 * are kept.
 */
private fun androidx.compose.ui.text.TextStyle.sans() = copy(fontFamily = RabbleFonts.sans)
/**
 * Forces Black weight and -0.01em letter spacing as well as the display family. Because em scales
 * with font size, a 57sp style is tightened by about 0.57sp per character, while a smaller
 * headline is tightened less.
 */
private fun androidx.compose.ui.text.TextStyle.display() =
    copy(fontFamily = RabbleFonts.display, fontWeight = androidx.compose.ui.text.font.FontWeight.Black, letterSpacing = (-0.01).em)

// Material's ColorScheme slots map from the palette; components that
// reach for `MaterialTheme.colorScheme.primary` etc. still get the
// accent. Components that read [LocalRabblePalette] get the full set.
private val lightScheme = lightColorScheme(
    primary = LightPalette.accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFAD0D4),
    onPrimaryContainer = Color(0xFFA32731),
    secondary = LightPalette.accent2,
    onSecondary = LightPalette.ink,
    secondaryContainer = Color(0xFFFFD9B0),
    onSecondaryContainer = Color(0xFF803F00),
    tertiary = LightPalette.highlight,
    onTertiary = LightPalette.ink,
    tertiaryContainer = Color(0xFFFDE7A8),
    onTertiaryContainer = LightPalette.ink,
    background = LightPalette.bg,
    onBackground = LightPalette.text,
    surface = LightPalette.surface,
    onSurface = LightPalette.text,
    surfaceVariant = LightPalette.surfaceRaised,
    onSurfaceVariant = LightPalette.textSecondary,
    error = LightPalette.error,
    onError = Color.White,
    errorContainer = Color(0xFFFDECEE),
    onErrorContainer = Color(0xFFA32731),
    outline = LightPalette.border,
    outlineVariant = Color(0xFFC7D6DA),
    surfaceContainer = LightPalette.surface,
    surfaceContainerHigh = LightPalette.surfaceRaised,
    surfaceContainerHighest = LightPalette.surfaceRaised,
)

/**
 * Fills the same slots as lightScheme from DarkPalette, with its own container colours; onPrimary
 * and onError are white in both schemes.
 */
private val darkScheme = darkColorScheme(
    primary = DarkPalette.accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF7A1D25),
    onPrimaryContainer = Color(0xFFFAD0D4),
    secondary = DarkPalette.accent2,
    onSecondary = DarkPalette.textOnInk,
    secondaryContainer = Color(0xFF803F00),
    onSecondaryContainer = Color(0xFFFFD9B0),
    tertiary = DarkPalette.highlight,
    onTertiary = DarkPalette.textOnInk,
    tertiaryContainer = Color(0xFF5C4300),
    onTertiaryContainer = Color(0xFFFDE7A8),
    background = DarkPalette.bg,
    onBackground = DarkPalette.text,
    surface = DarkPalette.surface,
    onSurface = DarkPalette.text,
    surfaceVariant = DarkPalette.surfaceRaised,
    onSurfaceVariant = DarkPalette.textSecondary,
    error = DarkPalette.error,
    onError = Color.White,
    errorContainer = Color(0xFF4F1218),
    onErrorContainer = Color(0xFFFAD0D4),
    outline = DarkPalette.border,
    outlineVariant = Color(0xFF2E5A69),
    surfaceContainer = DarkPalette.surface,
    surfaceContainerHigh = DarkPalette.surfaceRaised,
    surfaceContainerHighest = DarkPalette.surfaceRaised,
)

// Picks the palette from the stored preference, falling back to the
// system setting for "system". Read by RabbleTheme.
@Composable
fun rabblePalette(pref: String = ThemePreference.current.value): RabblePalette {
    // Any value other than DARK or LIGHT, including SYSTEM or an unrecognised stored string,
    // defers to the OS dark-mode setting.
    val dark = when (pref) {
        // An explicit choice wins over the system setting.
        ThemePreference.DARK -> true
        ThemePreference.LIGHT -> false
        else -> isSystemInDarkTheme()
    }
    // The default argument reads ThemePreference.current inside composition, which subscribes the
    // caller to that state. A later ThemePreference.set therefore recomposes it and returns the
    // other palette.
    return if (dark) DarkPalette else LightPalette
}

/**
 * Wraps content in both theme layers: the full palette through LocalRabblePalette and Material's
 * colour and type slots through MaterialTheme.
 */
@Composable
fun RabbleTheme(
    content: @Composable () -> Unit,
) {
    // Called with no argument, so the palette follows the stored preference state.
    val palette = rabblePalette()
    // The scheme is chosen from the palette's isDark flag rather than from a second dark-mode
    // check, so the palette and Material scheme always agree.
    val scheme = if (palette.isDark) darkScheme else lightScheme

    // The palette is provided outside MaterialTheme so that everything in content can read both
    // LocalRabblePalette and MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalRabblePalette provides palette) {
        // Typography is the same in light and dark; only the colour scheme varies.
        MaterialTheme(
            colorScheme = scheme,
            typography = typography,
            content = content,
        )
    }
}
