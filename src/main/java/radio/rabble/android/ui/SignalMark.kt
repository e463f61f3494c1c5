package radio.rabble.android.ui

import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val SIGNAL_MARK_CROP_SIZE = 494.81f
private val SIGNAL_MARK_CROP_ORIGIN = Offset(357.34f, 146.52f)

// The monogram artwork on a 1024-unit square: the letter on the left, the wave dot at
// MONOGRAM_WAVE_DOT_CENTER and two arcs (inner, outer) opening up and to the right of it.
internal val MONOGRAM_WAVE_DOT_CENTER = Offset(452f, 546f)

internal val monogramLetter = Path().apply {
    addRect(Rect(112f, 200f, 208f, 880f)) // stem
    addRect(Rect(112f, 200f, 300f, 290f)) // bowl top
    addRect(Rect(250f, 200f, 340f, 540f)) // bowl side
    addRect(Rect(112f, 450f, 300f, 540f)) // bowl foot
    moveTo(200f, 540f); lineTo(290f, 540f); lineTo(350f, 880f); lineTo(260f, 880f); close() // leg
}

internal val monogramWaves = listOf(190f, 330f).map { r ->
    Path().apply {
        val c = MONOGRAM_WAVE_DOT_CENTER
        arcTo(Rect(c.x - r, c.y - r, c.x + r, c.y + r), -90f, 90f, true)
    }
}

/** A plain mutable holder that survives recomposition inside remember. */
private class Ref<T>(var value: T)

/** Whether the system's animator duration scale is 0, kept current while composed. */
@Composable
fun isReduceMotionEnabled(): Boolean {
    val resolver = LocalContext.current.contentResolver
    val enabled = remember { mutableStateOf(false) }
    val observer = remember(resolver) {
        ReduceMotionObserver(resolver, enabled, Handler(Looper.getMainLooper())).also { it.onChange(false) }
    }
    DisposableEffect(observer) {
        resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        ReduceMotionDisposable(resolver, observer)
    }
    return enabled.value
}

/**
 * Every moment rests at 1f, so settled arcs are full size and fully opaque.
 */
internal fun signalArcRestingTarget(moment: SignalMoment): Float = 1f

/**
 * Negative progress would mirror the arc through the dot, so it is floored at zero; values above 1
 * pass through.
 */
internal fun signalArcScale(progress: Float): Float = progress.coerceAtLeast(0f)

internal fun signalArcAlpha(progress: Float): Float =
    progress.coerceIn(0f, 1f)

/**
 * Maps [active] to a moment: Out while active, Reverse right after it turns
 * off, Quiet otherwise.
 */
@Composable
fun rememberSignalMoment(active: Boolean): SignalMoment {
    // Starts equal to active, so the first composition yields Out or Quiet, never Reverse.
    var settledActive by remember { mutableStateOf(active) }
    // Recomputed only when active changes, and it reads settledActive before the effect below
    // updates it.
    val moment = remember(active) {
        when {
            active -> SignalMoment.Out
            settledActive -> SignalMoment.Reverse
            else -> SignalMoment.Quiet
        }
    }
    // settledActive trails active by one effect, so an active-to-idle edge
    // reads as Reverse.
    LaunchedEffect(active) { settledActive = active }
    return moment
}

/**
 * Settled states rest at the resting target. When [connecting] is true, both
 * arcs draw out from zero together and pause briefly before repeating.
 */
@Composable
fun rememberSignalArcProgress(moment: SignalMoment, connecting: Boolean = false): SignalArcProgress {
    val reduced = isReduceMotionEnabled()
    val restingTarget = signalArcRestingTarget(moment)
    // Starting at the resting target means the first frame is already settled, with no entry
    // animation.
    val inner = remember { Animatable(restingTarget) }
    val outer = remember { Animatable(restingTarget) }
    val lastMoment = remember { Ref(moment) }

    LaunchedEffect(moment, connecting, reduced) {
        // Compared before lastMoment is updated, so a relaunch caused only by connecting or
        // reduced changing does not restart the arcs from zero.
        val restartsArcs =
            moment != lastMoment.value && (moment == SignalMoment.Out || moment == SignalMoment.In)
        lastMoment.value = moment
        if (reduced) {
            // Reduced motion drops the alternating rhythm, not the state.
            inner.snapTo(restingTarget)
            outer.snapTo(restingTarget)
            return@LaunchedEffect
        }
        if (connecting) {
            // This loop never exits; only cancelling the effect through a key change ends it, so
            // the code below runs only when connecting is false.
            while (true) {
                inner.snapTo(0f); outer.snapTo(0f)
                launch { outer.animateTo(1f, tween(SignalMotionSpec.IN_DURATION_MS, easing = SignalMotionSpec.IN_EASING)) }
                // Awaiting inner, the later arc at 80 + 420 = 500 ms, lets outer finish first;
                // with the 150 ms pause each cycle takes 650 ms.
                inner.animateTo(1f, tween(SignalMotionSpec.IN_DURATION_MS, delayMillis = SignalMotionSpec.IN_INNER_DELAY_MS, easing = SignalMotionSpec.IN_EASING))
                delay(SignalMotionSpec.CONNECTING_GAP_MS.toLong())
            }
        }
        // A moment that newly turns Out or In restarts both arcs from zero.
        if (restartsArcs) {
            inner.snapTo(0f)
            outer.snapTo(0f)
        }
        when (moment) {
            SignalMoment.Out -> {
                // Outer trails inner by 90 ms, so Out finishes after 610 ms; In reverses the
                // order, with outer leading.
                launch { outer.animateTo(1f, tween(SignalMotionSpec.OUT_DURATION_MS, delayMillis = SignalMotionSpec.OUT_OUTER_DELAY_MS, easing = SignalMotionSpec.OUT_EASING)) }
                inner.animateTo(1f, tween(SignalMotionSpec.OUT_DURATION_MS, easing = SignalMotionSpec.OUT_EASING))
            }
            SignalMoment.In -> {
                launch { inner.animateTo(1f, tween(SignalMotionSpec.IN_DURATION_MS, delayMillis = SignalMotionSpec.IN_INNER_DELAY_MS, easing = SignalMotionSpec.IN_EASING)) }
                outer.animateTo(1f, tween(SignalMotionSpec.IN_DURATION_MS, easing = SignalMotionSpec.IN_EASING))
            }
            SignalMoment.Reverse -> {
                launch { outer.animateTo(restingTarget, tween(SignalMotionSpec.REVERSE_DURATION_MS, easing = SignalMotionSpec.REVERSE_EASING)) }
                inner.animateTo(restingTarget, tween(SignalMotionSpec.REVERSE_DURATION_MS, easing = SignalMotionSpec.REVERSE_EASING))
            }
            SignalMoment.Quiet -> {
                inner.snapTo(restingTarget)
                outer.snapTo(restingTarget)
            }
        }
    }
    // Reading value during composition recomposes the caller on every animation frame.
    return SignalArcProgress(inner.value, outer.value)
}

/** Draws both arcs, each scaled about the wave dot by its own progress. */
private fun DrawScope.drawSignalArcs(tint: Color, progress: SignalArcProgress) {
    val innerScale = signalArcScale(progress.inner)
    withTransform({
        scale(innerScale, innerScale, pivot = MONOGRAM_WAVE_DOT_CENTER)
    }) {
        drawPath(
            monogramWaves[0],
            tint,
            alpha = signalArcAlpha(progress.inner),
            style = Stroke(width = 58.5f, cap = StrokeCap.Round),
        )
    }
    val outerScale = signalArcScale(progress.outer)
    withTransform({
        scale(outerScale, outerScale, pivot = MONOGRAM_WAVE_DOT_CENTER)
    }) {
        drawPath(
            monogramWaves[1],
            tint,
            alpha = signalArcAlpha(progress.outer),
            style = Stroke(width = 58.5f, cap = StrokeCap.Round),
        )
    }
}

/**
 * The wave mark: the dot and its two arcs, cropped out of the monogram and
 * animated for [moment].
 */
@Composable
fun SignalMark(
    moment: SignalMoment,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
) {
    val arcs = rememberSignalArcProgress(moment = moment)
    Canvas(modifier.size(size)) {
        // The crop origin maps to the canvas top-left and a 494.81-unit square fills the width; a
        // 98.962 px canvas gives a factor of 0.2.
        val factor = this.size.width / SIGNAL_MARK_CROP_SIZE
        val cropLeft = -SIGNAL_MARK_CROP_ORIGIN.x * factor
        val cropTop = -SIGNAL_MARK_CROP_ORIGIN.y * factor
        translate(cropLeft, cropTop) {
            withTransform({ scale(factor, factor, pivot = Offset.Zero) }) {
                drawCircle(tint, radius = 79.5f, center = MONOGRAM_WAVE_DOT_CENTER)
                drawSignalArcs(tint, arcs)
            }
        }
    }
}

/**
 * The animated monogram: the letter plus the dot and its two animated arcs.
 */
@Composable
fun AnimatedMonogram(
    moment: SignalMoment,
    connecting: Boolean = false,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    letter: Color = RabbleColors.ink,
    wave: Color = RabbleColors.accent,
) {
    val arcs = rememberSignalArcProgress(moment, connecting)
    Canvas(modifier.size(size)) {
        // Artwork is in a 1024-unit square; a 72 px canvas gives 0.0703125.
        val factor = this.size.width / 1024f
        withTransform({ scale(factor, factor, pivot = Offset.Zero) }) {
            drawPath(monogramLetter, letter)
            drawCircle(wave, radius = 79.5f, center = MONOGRAM_WAVE_DOT_CENTER)
            drawSignalArcs(wave, arcs)
        }
    }
}
