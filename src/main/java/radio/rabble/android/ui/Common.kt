/*
 * Shared Compose pieces that screens assemble into cards and headers. Most draw with RabbleColors
 * and MaterialTheme typography and keep no state of their own. The show summary card nests the
 * smaller pieces: a bordered card, avatars with an initials fallback, and status pills and badges.
 * It reports a tap only by passing the show's id to its callback. The brand mark is painted on a
 * Canvas with vector paths. Layout helpers supply a 600dp wide-screen test and a content width
 * cap.
 */
package radio.rabble.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import radio.rabble.android.R
import radio.rabble.android.data.PublicHost
import radio.rabble.android.data.Show

//
// Small reusable UI pieces shared across screens.

/** Content width cap for wide screens. */
val contentMaxWidth = 1040.dp

/**
 * Fills all available space and centres the spinner, so it stands in for a whole screen's content
 * rather than sitting inline.
 */
@Composable
fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = RabbleColors.accent)
    }
}

/**
 * The caller's message sits under a fixed heading, and onRetry runs unchanged when the button is
 * pressed, so the caller decides what retrying does.
 */
@Composable
fun ErrorPanel(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Something went wrong", style = MaterialTheme.typography.titleMedium)
        Text(
            message,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            color = RabbleColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onRetry) { Text("Retry") }
    }
}

/**
 * size sets both width and height, and scaling uses only the width, so the grid stays square and
 * undistorted.
 */
@Composable
fun Monogram(
    size: Dp = 28.dp,
    letter: Color = RabbleColors.ink,
    wave: Color = RabbleColors.accent,
) {
    Canvas(modifier = Modifier.size(size)) {
        // The artwork is drawn on a 64-unit grid and scaled to the canvas width.
        val s = this.size.width / 64f
        // With the pivot at Offset.Zero the grid origin stays at the canvas's top-left. The scale
        // also multiplies stroke widths, so an 11-unit stroke is 22px when s = 2.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // The rectangles are unioned into one path and filled together, so where the stem and
            // serifs overlap it simply fills once.
            val r = Path().apply {
                // Stem.
                addRect(Rect(9f, 10f, 20f, 55f))
                // Top serif.
                addRoundRect(RoundRect(Rect(6f, 10f, 24f, 15f), CornerRadius(1.5f)))
                // Foot serifs.
                addRoundRect(RoundRect(Rect(6f, 50f, 26f, 55f), CornerRadius(1.5f)))
                addRoundRect(RoundRect(Rect(28f, 50f, 46f, 55f), CornerRadius(1.5f)))
            }
            drawPath(r, letter)
            // Bowl: a half-round loop off the stem.
            drawPath(
                Path().apply {
                    // The outline runs right from the stem to (25.5, 15.5), the top of a circle
                    // centred at (25.5, 24.5) with radius 9. It sweeps 180° clockwise to the
                    // bottom point (25.5, 33.5) and returns to the stem. The 11-unit stroke turns
                    // this thin outline into a thick loop.
                    moveTo(14f, 15.5f)
                    lineTo(25.5f, 15.5f)
                    arcTo(Rect(16.5f, 15.5f, 34.5f, 33.5f), -90f, 180f, false)
                    lineTo(14f, 33.5f)
                },
                letter,
                style = Stroke(width = 11f, join = StrokeJoin.Round),
            )
            // Leg: a diagonal stroke down to the foot.
            drawPath(
                Path().apply { moveTo(22.5f, 34f); lineTo(34f, 50.8f) },
                letter,
                style = Stroke(width = 11f),
            )
            // Sound waves: two arcs to the right of the letter.
            drawPath(
                Path().apply {
                    // forceMoveTo = true starts a new contour at the arc's start, about (37.6,
                    // 8.5), instead of drawing a line from the path's (0, 0) origin. The arc is
                    // centred at (25.6, 24.5) with radius 20 and spans −53° to +53° on the
                    // letter's right.
                    arcTo(Rect(5.6f, 4.5f, 45.6f, 44.5f), -53f, 106f, true)
                    // This point is about where the next arc begins: a circle of radius 27 with
                    // the same centre, at −52°. The implicit line that arcTo adds with forceMoveTo
                    // = false is therefore close to zero length.
                    moveTo(42.1f, 3.2f)
                    arcTo(Rect(-1.4f, -2.5f, 52.6f, 51.5f), -52f, 104f, false)
                },
                wave,
                style = Stroke(width = 5f, cap = StrokeCap.Round),
            )
        }
    }
}

@Composable
fun Wordmark(monogramSize: Dp = 36.dp) {
    // The Row's children are replaced by one accessible label, so a screen reader announces the
    // name once instead of reading the canvas and the lowercase text separately.
    Row(
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = "Rabble Radio"
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Monogram(size = monogramSize)
        Text(
            "rabble radio",
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

@Composable
fun Avatar(name: String, avatarUrl: String?, size: Dp = 36.dp, ring: Color? = null) {
    // Example: "  @alice" trims to "@alice", loses the prefix to "alice", and becomes "AL". An
    // empty name gives empty initials.
    val initials = name.trim().removePrefix("@").take(2).uppercase()
    val base = Modifier
        .size(size)
        .clip(CircleShape)
        .background(RabbleColors.surfaceRaised)
    // The border comes after the clip and follows the same circle, so the ring traces the avatar's
    // edge.
    val ringed = if (ring != null) base.border(2.dp, ring, CircleShape) else base
    Box(modifier = ringed, contentAlignment = Alignment.Center) {
        // Initials appear only when the URL is null; any non-null URL is handed to the image
        // loader.
        if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(initials, color = RabbleColors.text, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun HostAvatar(host: PublicHost, size: Int = 36) {
    // The avatar receives displayName when it is present, otherwise the bare handle with no "@"
    // added. size is a whole number of dp.
    Avatar(host.displayName ?: host.handle, host.avatarUrl, size.dp)
}

@Composable
fun LiveBadge() {
    // A 999dp corner radius exceeds half of any realistic height, so the ends become fully round.
    // The padding comes last, so it sits inside the clipped, bordered shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(RabbleColors.accentMuted)
            .border(1.dp, RabbleColors.live, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            "ON AIR",
            color = RabbleColors.live,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun Pill(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(RabbleColors.inkMuted)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text, color = RabbleColors.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier is applied first, before width, clip and padding. A clickable passed
    // in therefore covers the whole card, padding included.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(RabbleColors.surface)
            .border(1.5.dp, RabbleColors.border, RoundedCornerShape(8.dp))
            .padding(16.dp),
    ) { content() }
}

/** Up to three overlapping host avatars for a show row. */
@Composable
fun HostRow(hosts: List<PublicHost>) {
    // Negative spacing makes each avatar overlap the one before it by 8dp. Only the first three
    // hosts are shown.
    Row(horizontalArrangement = Arrangement.spacedBy((-8).dp), verticalAlignment = Alignment.CenterVertically) {
        hosts.take(3).forEach { HostAvatar(it, size = 28) }
    }
}

@Composable
fun ShowCard(show: Show, onOpen: (String) -> Unit) {
    Card(modifier = Modifier.clickable { onOpen(show.id) }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HostAvatar(show.host)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title column all the remaining width, which keeps the
                // status badge pinned right. Single-line texts are truncated instead of pushing
                // the badge off.
                Column(Modifier.weight(1f)) {
                    Text(
                        show.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Text(
                        "@${show.host.handle}",
                        style = MaterialTheme.typography.labelSmall,
                        color = RabbleColors.textTertiary,
                        maxLines = 1,
                    )
                }
                // Precedence: live first, then replay, then status "scheduled", otherwise off air.
                // A live show that also has a replay still shows ON AIR. The bell is added only to
                // the scheduled and off-air pills, when the user has set a reminder.
                if (show.isLive) LiveBadge()
                else if (show.replay != null) Pill("Replay")
                else if (show.status == "scheduled") Pill(if (show.reminded) "Scheduled · 🔔" else "Scheduled")
                else Pill(if (show.reminded) "Off air · 🔔" else "Off air")
            }
            // Social proof: the followed host, or people you follow who are in the room.
            if (show.hostFollowed || show.followedInRoom.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Up to three small avatars overlap by 6dp, but the label below counts
                    // everyone in the list.
                    if (show.followedInRoom.isNotEmpty()) {
                        Row(horizontalArrangement = Arrangement.spacedBy((-6).dp)) {
                            show.followedInRoom.take(3).forEach { HostAvatar(it, size = 20) }
                        }
                    }
                    // Example: four followed people, the first with no displayName and handle
                    // "sam", gives "@sam and 3 more you follow are here". An empty list reaches
                    // this block only through hostFollowed and shows "You follow the host".
                    val first = show.followedInRoom.firstOrNull()
                    val label = when {
                        first != null && show.followedInRoom.size == 1 -> "${first.displayName ?: "@${first.handle}"} is in the room"
                        first != null -> "${first.displayName ?: "@${first.handle}"} and ${show.followedInRoom.size - 1} more you follow are here"
                        else -> "You follow the host"
                    }
                    Text(label, style = MaterialTheme.typography.labelSmall, color = RabbleColors.accent, maxLines = 1)
                }
            }
            // The counts are printed as they are, with fixed suffixes.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("${show.listenerCount} listening", style = MaterialTheme.typography.labelSmall, color = RabbleColors.textSecondary)
                Text("${show.speakerCount} on stage", style = MaterialTheme.typography.labelSmall, color = RabbleColors.textSecondary)
                Text("${show.reactionCount} reactions", style = MaterialTheme.typography.labelSmall, color = RabbleColors.textSecondary)
            }
            // Each tag gets its own Pill in a single Row.
            if (show.tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    show.tags.forEach { Pill(it) }
                }
            }
        }
    }
}

/** The top bar's back arrow. */
@Composable
fun BackArrowIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))

/**
 * Reading LocalConfiguration makes callers recompose when the width changes, for example on
 * rotation. Example: 600dp and above counts as wide, so 599dp does not.
 */
@Composable
fun isWideScreen(): Boolean = LocalConfiguration.current.screenWidthDp >= 600
