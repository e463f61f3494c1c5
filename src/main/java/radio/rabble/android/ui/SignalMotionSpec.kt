package radio.rabble.android.ui

import androidx.compose.animation.core.CubicBezierEasing

/** Timings and easings of the signal arc animation. */
public object SignalMotionSpec {
    /** Duration of the outward phase. */
    public const val OUT_DURATION_MS: Int = 520

    /** Duration of the inward phase. */
    public const val IN_DURATION_MS: Int = 420

    /** Delay of the inner arcs in the outward phase. */
    public const val OUT_INNER_DELAY_MS: Int = 0

    /** Delay of the outer arcs in the outward phase. */
    public const val OUT_OUTER_DELAY_MS: Int = 90

    /** Delay of the inner arcs in the inward phase. */
    public const val IN_INNER_DELAY_MS: Int = 80

    /** Delay of the outer arcs in the inward phase. */
    public const val IN_OUTER_DELAY_MS: Int = 0

    /** Brief quiet gap before the connecting pulse. */
    public const val CONNECTING_GAP_MS: Int = 150

    /** Duration of the reverse snap. */
    public const val REVERSE_DURATION_MS: Int = 240

    /**
     * Outward-phase easing: overshoot baked in via the cubic-bezier (control
     * points crossing y=1).
     */
    public val OUT_EASING: CubicBezierEasing = CubicBezierEasing(0.34f, 1.8f, 0.64f, 1.0f)

    /**
     * Inward easing: smooth settle with no bounce.
     */
    public val IN_EASING: CubicBezierEasing = CubicBezierEasing(0.2f, 0.8f, 0.3f, 1.0f)

    /**
     * Reverse-snap easing: ease-in, no overshoot.
     */
    public val REVERSE_EASING: CubicBezierEasing = CubicBezierEasing(0.42f, 0.0f, 1.0f, 1.0f)
}
