package radio.rabble.android.ui

/**
 * Computed animation values for a single floating reaction.
 * alpha: opacity of the reaction.
 * scale: spawn scale.
 * motion: normalised upward progress.
 */
internal data class ReactionMotion(val alpha: Float, val scale: Float, val motion: Float)
