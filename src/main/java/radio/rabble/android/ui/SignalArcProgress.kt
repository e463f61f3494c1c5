package radio.rabble.android.ui

/**
 * Progress of the inner and outer signal arcs. Values may go past 1.0 while
 * an overshooting easing runs.
 */
public data class SignalArcProgress(
    val inner: Float,
    val outer: Float,
)
