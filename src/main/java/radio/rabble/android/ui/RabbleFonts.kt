package radio.rabble.android.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import radio.rabble.android.R

/**
 * Rabble's two font families, bundled under `res/font/`.
 *
 * Display is Fraunces; every other glyph is Inter. Each cut is declared at its own weight.
 */
object RabbleFonts {
    /** Fraunces Black. */
    val display =
        FontFamily(
            Font(R.font.fraunces_black, weight = FontWeight.Black),
        )

    /** Inter 400, 500, 600, 700. */
    val sans =
        FontFamily(
            Font(R.font.inter_regular, weight = FontWeight.Normal),
            Font(R.font.inter_medium, weight = FontWeight.Medium),
            Font(R.font.inter_semibold, weight = FontWeight.SemiBold),
            Font(R.font.inter_bold, weight = FontWeight.Bold),
        )
}
